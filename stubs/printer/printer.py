#!/usr/bin/env python3
"""Stand-in for the Wi-Fi printer, a device: its Wi-Fi module (the search on UDP 48899, the
hotspot and client settings on TCP 3000) and its print engine (print jobs on TCP 3000, each page
kept as a .jbg file in the folder it is given). Written from the app's callers only:
ClientThread.getPrinterIp, PrinterHotPotSettings, PrinterclientSettings and SendToToecPrinter.
The protocol is in the README (section "The printer stand-in"). up.sh runs it inside its own
network namespace; Python 3 standard library only."""
import argparse
import fcntl
import os
import socket
import struct
import sys
import threading
import time

SEARCH = b"HF-A11ASSISTHREAD"
CRLF = b"\r\n"
# compress byte of each encoding, as PrinterclientSettings sends and reads it back
ENCODINGS = {"OPEN": 0x00, "SHARED": 0x11, "WPAPSK": 0x24, "WPA2PSK": 0x34}
BUSY = b"1001"


def log(*words):
    print(time.strftime("%H:%M:%S"), *words, flush=True)


def iface_addr(iface, request):
    # SIOCGIFADDR / SIOCGIFNETMASK: the interface's IPv4 address or mask, 4 bytes
    with socket.socket(socket.AF_INET, socket.SOCK_DGRAM) as s:
        return fcntl.ioctl(s.fileno(), request, struct.pack("256s", iface.encode()))[20:24]


def escape(name):
    # the search reply's escapes, undone by ClientThread.getPrinterIp
    for c, e in (("\\", "\\5C"), (",", "\\2C"), ("=", "\\3D"), ("?", "\\3F")):
        name = name.replace(c, e)
    return name


def parse_set(buf, start):
    """A settings frame after its command text: SSID CR LF, compress byte, password CR LF, mode
    byte, ip, mask, gateway (4 bytes each), ';'. Returns (fields, end), None while incomplete;
    raises ValueError when malformed."""
    i = buf.find(CRLF, start)
    j = buf.find(CRLF, i + 3) if i >= 0 else -1
    if j < 0 or len(buf) < j + 16:
        return None
    if buf[j + 15] != ord(";"):
        raise ValueError("frame does not end with ';'")
    return [bytes(buf[start:i]), buf[i + 2], bytes(buf[i + 3:j]), bytes(buf[j + 2:j + 3]), bytes(buf[j + 3:j + 15])], j + 16


def settings_reply(f):
    return f[0] + CRLF + bytes([f[1]]) + f[2] + CRLF + f[3] + f[4]


class Printer:
    def __init__(self, args):
        self.args = args
        self.lock = threading.Lock()
        self.owner = None  # the connection whose job is running: the printer is busy for others
        self.job = None
        self.jobs = 0
        self.ip = socket.inet_ntoa(iface_addr(args.iface, 0x8915))
        ip, mask = iface_addr(args.iface, 0x8915), iface_addr(args.iface, 0x891B)
        with open("/sys/class/net/%s/address" % args.iface) as f:
            self.mac = f.read().strip().replace(":", "").upper()
        # what is set, kept in memory: the hotspot (it is its own gateway) and the client mode
        self.ap = [args.name.encode(), ENCODINGS["WPA2PSK"], b"12345678", b"S", ip + mask + ip]
        self.sta = [b"", ENCODINGS["OPEN"], b"", b"D", bytes(12)]

    # UDP 48899: the search
    def search(self):
        udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        udp.bind(("", 48899))
        reply = ("%s,%s,%s" % (self.ip, self.mac, escape(self.args.name))).encode()
        while True:
            data, peer = udp.recvfrom(1024)
            if data.startswith(SEARCH) and peer[0] != self.ip:
                udp.sendto(reply, peer)

    # TCP 3000: settings and print commands, one connection at a time per client
    def serve(self, conn, peer):
        conn.settimeout(60)
        buf = bytearray()
        try:
            while True:
                data = conn.recv(65536)
                if not data:
                    break
                buf += data
                while buf:
                    used = self.command(conn, buf)
                    if not used:
                        break
                    del buf[:used]
        except (OSError, ValueError) as e:
            log(peer[0], "closed:", e)
        finally:
            self.release(conn, "lost")
            conn.close()

    def command(self, conn, buf):
        for name in COMMANDS:
            if buf.startswith(name):
                reply, used = COMMANDS[name](self, conn, buf, len(name))
                if used:
                    log(conn.getpeername()[0], bytes(buf[:min(used, 48)]), "->", reply)
                    conn.sendall(reply)
                return used
            if name.startswith(bytes(buf)):
                return 0
        log("unknown command", bytes(buf[:48]))
        conn.sendall(b"err")
        return len(buf)

    def busy(self, conn):
        return self.owner is not None and self.owner is not conn

    def check_ap(self, conn, buf, at):
        return (BUSY if self.busy(conn) else settings_reply(self.ap)), at

    def check_sta(self, conn, buf, at):
        return (BUSY if self.busy(conn) else settings_reply(self.sta)), at

    def check_server(self, conn, buf, at):
        if self.busy(conn):
            return BUSY, at
        reply = b""
        with open(self.args.networks) as f:
            for line in f:
                if line.strip() and not line.startswith("#"):
                    name, encoding, strength = line.strip().rsplit(",", 2)
                    # the encoding char is the compress byte + 1 (PrinterclientSettings.WifiServer)
                    reply += name.encode() + b"," + bytes([ENCODINGS[encoding] + 1]) + b"," + strength.encode() + b"\n\r"
        return (reply + CRLF if reply else b"noap"), at

    def set_ap(self, conn, buf, at):
        return self.set(conn, buf, at, self.ap)

    def set_sta(self, conn, buf, at):
        return self.set(conn, buf, at, self.sta)

    def set(self, conn, buf, at, kept):
        try:
            frame = parse_set(buf, at)
        except ValueError:
            return b"err", len(buf)
        if frame is None:
            return None, 0
        if self.busy(conn):
            return BUSY, frame[1]
        kept[:] = frame[0]
        return b"ok", frame[1]

    def print_job(self, conn, buf, at):
        end = buf.find(b";", at)
        if end < 0:
            return None, 0
        try:
            copies, pages, media, width, height = [int(v) for v in bytes(buf[at:end]).split(b",")]
        except ValueError:
            return b"err", end + 1
        with self.lock:
            if self.owner is not None:
                return BUSY, end + 1
            self.owner = conn
            self.jobs += 1
            fault = self.take_fault()
            self.job = {"job": self.jobs, "copies": copies, "pages": pages, "mediatype": media,
                        "width": width, "height": height, "received": 0, "end": "running", "fault": fault}
        self.write_job()
        return b"ok", end + 1

    def take_fault(self):
        # a test arms a fault for the next job: a file "fault" in the page folder holding its code
        path = os.path.join(self.args.pages, "fault")
        if not os.path.exists(path):
            return 0
        with open(path) as f:
            code = int(f.read().strip() or "1")
        os.remove(path)
        return code

    def print_page(self, conn, buf, at):
        head = buf.find(b";", at)
        if head < 0:
            return None, 0
        try:
            number, length = [int(v) for v in bytes(buf[at:head]).split(b",")]
        except ValueError:
            return b"err", head + 1
        if length > 64 << 20:
            return b"err", len(buf)
        if len(buf) < head + 1 + length:
            return None, 0
        data = bytes(buf[head + 1:head + 1 + length])
        used = head + 1 + length
        job = self.job
        if self.owner is not conn or job is None:
            return b"err", used
        if job["fault"]:
            self.release(conn, "fault")
            return b"err%d" % job["fault"], used
        # a JBIG1 image: 20-byte header, XD and YD big-endian at 4 and 8, the job's page size
        if length < 20 or struct.unpack(">II", data[4:12]) != (job["width"], job["height"]):
            self.release(conn, "fault")
            return b"err6", used
        name = os.path.join(self.args.pages, "job%d_page%d.jbg" % (job["job"], number))
        with open(name + ".part", "wb") as f:
            f.write(data)
        os.rename(name + ".part", name)
        job["received"] += 1
        self.write_job()
        time.sleep(self.args.page_seconds)  # the engine prints the page
        return b"ok", used

    def print_end(self, conn, buf, at):
        return (b"ok" if self.release(conn, "done") else b"err"), at

    def print_cancel(self, conn, buf, at):
        return (b"ok" if self.release(conn, "cancel") else b"err"), at

    def release(self, conn, end):
        with self.lock:
            if self.owner is not conn:
                return False
            self.owner = None
        self.job["end"] = end
        self.write_job()
        return True

    def write_job(self):
        job = self.job
        name = os.path.join(self.args.pages, "job%d.txt" % job["job"])
        with open(name + ".part", "w") as f:
            f.write("".join("%s=%s\n" % kv for kv in job.items()))
        os.rename(name + ".part", name)


COMMANDS = {
    b"CheckwifiAP?": Printer.check_ap,
    b"CheckwifiSTA?": Printer.check_sta,
    b"Checkwifiserver?": Printer.check_server,
    b"SetwifiAP=": Printer.set_ap,
    b"SetwifiSTA=": Printer.set_sta,
    b"Printjob=": Printer.print_job,
    b"Printpage=": Printer.print_page,
    b"Printend;": Printer.print_end,
    b"Printcancel;": Printer.print_cancel,
}


def main():
    p = argparse.ArgumentParser(description="printer stand-in")
    p.add_argument("--iface", required=True, help="its network interface (the veth end)")
    p.add_argument("--name", required=True, help="the name it answers the search with")
    p.add_argument("--pages", required=True, help="folder where each received page is kept")
    p.add_argument("--networks", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "networks.txt"))
    p.add_argument("--page-seconds", type=float, default=0.3, help="time the engine takes per page")
    p.add_argument("--lifetime", type=float, default=4 * 3600, help="stops by itself after this")
    args = p.parse_args()
    os.makedirs(args.pages, exist_ok=True)
    printer = Printer(args)
    threading.Thread(target=printer.search, daemon=True).start()
    tcp = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    tcp.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    tcp.bind(("", 3000))
    tcp.listen(8)
    tcp.settimeout(5)
    log("printer", args.name, printer.ip, printer.mac, "listening")
    stop = time.time() + args.lifetime
    while time.time() < stop:
        try:
            conn, peer = tcp.accept()
        except socket.timeout:
            continue
        threading.Thread(target=printer.serve, args=(conn, peer), daemon=True).start()
    sys.exit(0)


if __name__ == "__main__":
    main()
