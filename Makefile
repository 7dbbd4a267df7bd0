# Built by Maven (generate-resources): the packaged resources that Robolectric reads, and the
# native libraries the app loads with System.loadLibrary, on the tests' java.library.path.
JAVA_HOME ?= $(shell dirname $$(dirname $$(readlink -f $$(which javac))))
OUT := target/native
CFLAGS := -O2 -fPIC -shared -Wall -I$(JAVA_HOME)/include -I$(JAVA_HOME)/include/linux
LIBS := $(OUT)/libConvertBmpToJbig.so $(OUT)/libvudroidplus.so $(OUT)/libdocsrenderJNI.so

all: target/toec_printer.ap_ target/monitor/classes.jar $(LIBS)

target/monitor/classes.jar: target/monitor/monitor.aar
	cd target/monitor && $(JAVA_HOME)/bin/jar xf monitor.aar classes.jar
	touch $@

target/toec_printer.ap_: src/main/AndroidManifest.xml $(shell find src/main/res -type f)
	mkdir -p target
	aapt package -f -M src/main/AndroidManifest.xml -S src/main/res \
		-I /usr/share/android-framework-res/framework-res.apk -F $@

$(OUT)/libConvertBmpToJbig.so: src/main/c/ConvertBmpToJbig.c
	mkdir -p $(OUT)
	gcc $(CFLAGS) -o $@ $< -ljbig

$(OUT)/libvudroidplus.so: stubs/vudroidplus/vudroidplus.c
	mkdir -p $(OUT)
	gcc $(CFLAGS) $(shell pkg-config --cflags poppler-glib cairo) -o $@ $< $(shell pkg-config --libs poppler-glib cairo)

$(OUT)/libdocsrenderJNI.so: stubs/docsrenderJNI/docsrenderJNI.c
	mkdir -p $(OUT)
	gcc $(CFLAGS) $(shell pkg-config --cflags cairo) -o $@ $< $(shell pkg-config --libs cairo)

.PHONY: all
