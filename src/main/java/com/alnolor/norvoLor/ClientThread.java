/*
 * Finds devices on the local IPv4 subnet by broadcasting a fixed UDP datagram to port 48899 on the
 * subnet's .255 address and reading the replies. getPrinterIp repeats rounds of send, then wait,
 * on one socket. It parses comma-separated replies whose first field matches their source address,
 * and appends a {name, ip} pair to printerIPS for each address not yet seen in that call. run
 * sends once and returns after the first datagram from another address. Both methods derive the
 * subnet from an int address decoded by IntToIp, and both hold the multicast lock only around each
 * send and receive.
 */
package com.alnolor.norvoLor;

import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;

public class ClientThread extends Thread {
	DatagramSocket sender = null;
	DatagramSocket listenSocket = null;
	DatagramPacket sendPacket = null;
	DatagramPacket receivePacket = null;
	InetAddress group = null;
	/**
	 * Discovery payload; both methods send its bytes as the whole broadcast datagram.
	 */
	String message = "HF-A11ASSISTHREAD";
	String ip;
	byte[] data = new byte[1024];
	int port;
	String localIP = null;
	private String address;
	private String printerName;
	/**
	 * Held only around individual send and receive calls, never across the 100 ms sleeps.
	 */
	WifiManager.MulticastLock lock;
	/**
	 * Each entry is {printerName, printerIp}. It is created once in the constructor and never
	 * cleared, so it gathers results across getPrinterIp calls, and each call returns this same
	 * list.
	 */
	private ArrayList<String[]> printerIPS;

	public ClientThread(WifiManager.MulticastLock lock,int localIp)
	{
		this.lock = lock;
		this.localIp = localIp;
		printerIPS = new ArrayList<String[]>();
	}
	/**
	 * Sends one broadcast, then blocks on sender until a datagram arrives from an address other
	 * than host_ip, then closes sender and returns. No timeout is set here, so with no reply the
	 * thread keeps waiting.
	 */
	public void run()
	{
		String host_ip ;
		String[] IPsplit = IntToIp(localIp).split("/");
		host_ip = IPsplit[0]+"."+IPsplit[1]+"."+IPsplit[2]+"."+IPsplit[3];
		int last = 255;
		String strServerIp = IPsplit[0]+"."+IPsplit[1]+"."+IPsplit[2]+"."+last;

		try
		{
			data = message.getBytes();

			sender = new DatagramSocket();
			sender.setBroadcast(true);//设置广播条件
			group = InetAddress.getByName(strServerIp);
			sendPacket = new DatagramPacket(data,data.length,group, 48899);
			lock.acquire();
			sender.send(sendPacket);
			lock.release();

			InetAddress.getByName(strServerIp);
			listenSocket = new DatagramSocket(6789);
			while(true) {
				receivePacket = new DatagramPacket(data, data.length);
				lock.acquire();
				if(listenSocket!=null){
					sender.receive(receivePacket);}
				lock.release();
				if (receivePacket.getAddress() != null) {
					String quest_ip = receivePacket.getAddress().toString();
					// A datagram from this device's own address is ignored, and the loop waits
					// again.
					if (host_ip.equals("") || !host_ip.equals(quest_ip.substring(1))) {
						byte[] bf = receivePacket.getData();
						String strIP = quest_ip.substring(1);
						sender.close();
						return;
					}
				}
			}
		
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (listenSocket != null)
				listenSocket.close();
		}
	}
	
	/**
	 * isAp picks where the subnet comes from: true takes the first address in the kernel ARP table
	 * and assumes this host is .1 on that subnet, while false uses localIp as decoded by IntToIp.
	 * Then it runs counted rounds of send, wait up to 100 ms, then parse or sleep 100 ms, and
	 * closes the socket before returning.
	 */
	public ArrayList<String[]> getPrinterIp(int localIp , Boolean isAp) {
		
		String host_ip ;
		String[] IPsplit;
		String strIP = IntToIp(localIp);
		if(isAp)
		{
			BufferedReader br = null;
	        try {
	            br = new BufferedReader(new FileReader("/proc/net/arp"));
	            String line = null;
	            // /proc/net/arp starts with a header line whose first column is "IP"; the loop
	            // stops at the first row whose first column is anything else, leaving that address
	            // in strIP.
	            while ((line = br.readLine()) != null) {
	                String splited[] = line.split(" +");
	                if (splited != null && splited.length >= 4) {
	                    String ip = splited[0];
	                    strIP = ip;
	                    if(!ip.equals("IP"))
	                    	break;	                      
	                }
	            }
	            br.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }

			strIP = strIP.replace('.', '/');
			IPsplit = strIP.split("/");
			host_ip = IPsplit[0]+"."+IPsplit[1]+"."+IPsplit[2]+"."+ "1";

		}else
		{
			IPsplit = strIP.split("/");
			host_ip = IPsplit[0]+"."+IPsplit[1]+"."+IPsplit[2]+"."+IPsplit[3];
		}
		int last = 255;
		String strServerIp = IPsplit[0]+"."+IPsplit[1]+"."+IPsplit[2]+"."+last;
		ArrayList<String> seenIps = new ArrayList<String>();
		try
		{
			// Binds local port 48899, the same port the broadcasts target; the receive timeout is
			// set per round below.
			sender = new DatagramSocket(48899);
			sender.setReuseAddress(true);
			group = InetAddress.getByName(strServerIp);
			data =message.getBytes();
			sendPacket = new DatagramPacket(data,data.length,group, 48899);
			sender.setBroadcast(true);
		} catch (IOException e) {
				e.printStackTrace();
		}
		int count = 0;
		// count rises on timeouts, replies from host_ip and comma replies, matching or not; replies
		// without a comma do not advance it.
		while(count < 17){
			try {
				lock.acquire();
				sender.send(sendPacket); 
				lock.release();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A fresh 100-byte buffer each round; a longer reply is cut to 100 bytes.
			byte[] receivedata = new byte[100];  
			receivePacket = new DatagramPacket(receivedata, receivedata.length);
			// Reset each round, so afterwards getPrinterName only reports a name parsed in the
			// final round.
			printerName = null;
			try {
				// On timeout the exception is printed and receivePacket keeps a null address, which
				// leads to the last else branch.
				sender.setSoTimeout(100);  
				lock.acquire();
				sender.receive(receivePacket);
			}  catch (SocketException e) {
				  e.printStackTrace();  
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				lock.release();
			}
			if (receivePacket.getAddress() != null) {  
		        String quest_ip =receivePacket.getAddress().toString();  
		        if (host_ip.equals("") || !host_ip.equals(quest_ip.substring(1))) {  

			        // The string spans the whole 100-byte buffer, so a short reply ends in NUL
			        // characters; the expected layout is ip,address,name.
			        String s =new String(receivePacket.getData());  	
		          	Log.e("wm", s);  
		                if(s.contains(",")){  
		                  	String[] strList = s.split(",");  
		                  	// Only replies that give their own source address as the first field
		                  	// are recorded.
		                  	if(strList[0].equals(quest_ip.substring(1))){  
		                          String PrinterIp = strList[0];  
		                          System.out.println(PrinterIp);  
		                  		address = strList[1];
		                  		System.out.println(address);    
					    		int point = 0;

							// Counts the non-NUL characters and keeps that many from the start,
							// which trims the trailing NUL padding: "Lab\0\0" gives 3 and "Lab".
							for(int i =0;i<strList[2].length();i++)
								 if(strList[2].charAt(i)!='\0')
									point ++;
			                  	String temPrinterName =strList[2].substring(0,point);
								  Log.e("wm", temPrinterName);
						  	    // Unescapes the name: \2C to ",", \3D to "=", \3F to "?", then
						  	    // drops every other backslash and turns \5C into one backslash;
						  	    // "A\5CB" gives "A\B" and "Room5C" stays.
						  	    temPrinterName = temPrinterName.replaceAll("\\\\2C", ",");
						  	    Log.e("wm", temPrinterName);
						  	    temPrinterName = temPrinterName.replaceAll("\\\\3D", "=");
							 	Log.e("wm", temPrinterName);
				        	    temPrinterName = temPrinterName.replaceAll("\\\\3F", "?");
							 	Log.e("wm", temPrinterName);
						        temPrinterName = temPrinterName.replaceAll("\\\\(?!5C)", "");
							 	Log.e("wm", temPrinterName);
				        	    temPrinterName = temPrinterName.replaceAll("\\\\5C", "\\\\");
				        	    printerName =  temPrinterName;
								System.out.println(printerName);
		                          // seenIps keeps each printer IP only once per call.
		                          if(!seenIps.contains(PrinterIp))  
		                          {
		                          	seenIps.add(PrinterIp);  
									String[] printer = new String[2];
									printer[0] = printerName;
									printer[1] = PrinterIp;
		  							printerIPS.add(printer);
		                          } 
		                          count++;
		                  	}else{  
		                  		count++;
			                  	// Pauses 100 ms before the next send.
			                  	try {
									sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
			                            
		                  	}  

		                  }  
		        	}
		        	else{
		        		{
				        	// Replies from host_ip itself are skipped after a 100 ms pause.
				        	try {
								sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
		        		}
		        		count++;
	            		if(count > 20)
	            			break;
		        	}
			}else {
	        	// Timeout or failed receive: wait 100 ms and count the round.
	        	try {
					sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
		    	count++;
			}
		}

		System.out.println("sender.close()");

		sendPacket = null;
		receivePacket = null;

		// Closes the socket and clears the field, so the next call binds port 48899 afresh.
		sender.disconnect();
		sender.close();
		sender = null;
		System.gc();
		return  printerIPS;
	}
	/**
	 * Returns the name set in getPrinterIp's last round, or null if that round parsed none.
	 */
	public String getPrinterName()
	{
		return printerName;

	}
	/**
	 * Sets the String localIP field; run and getPrinterIp use the int localIp instead.
	 */
	public void setLocalIp(String localIp)
	{
		this.localIP = localIp;

	}
	public void setIP(String ip)
	{
		this.ip = ip;
	}
	public void setPort(String port)
	{
		// Integer.parseInt throws NumberFormatException for a non-numeric string.
		this.port = Integer.parseInt(port);
	}
	/**
	 * Address as an int with its low byte first; set by the constructor and read by run.
	 */
	int localIp;
	/**
	 * The lowest byte becomes the first part, and the parts are joined with slashes rather than
	 * dots.
	 */
	private String IntToIp(int nIP)
	{
		return (nIP&0xFF)+"/"+((nIP>>8)&0xFF)+"/"+((nIP>>16)&0xFF)+"/"+(nIP>>24&0xFF);
	}
}
