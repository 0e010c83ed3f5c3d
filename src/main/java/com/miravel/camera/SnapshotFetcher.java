/*
 * Fetches one JPEG per call over a fresh raw socket. It sends an HTTP/1.1 GET for the configured
 * url with a timestamp query, then scans the response headers byte by byte for Content-Length and
 * a 401 status line. It then reads that many body bytes and decodes them into a Bitmap. All state
 * is static, so setUrl must come before fetchSnapshot, and every call shares one socket and one
 * last-good bitmap. Any failure closes the socket and surfaces as InvalidAuthException or
 * OptionsNotSetException.
 */
package com.miravel.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;

public final class SnapshotFetcher{
	
	private static String host = "";
	private static String path = "";
	private static String extraHeaders = "";
	private static String url = "";
	
	private static Socket socket;
	
	private static InputStream inputStream;
	private static OutputStream outputStream;
	private static BufferedWriter writer;
	private static DataInputStream dataInput;
	
	/**
	 * Refreshed at each stage of a fetch, so a reader can tell how recently the fetcher made
	 * progress.
	 */
	public static long lastActivity = System.currentTimeMillis();
	public static int lastStatus = 0;
	
	/**
	 * Last decoded frame, returned again when a later body fails to decode.
	 */
	public static Bitmap lastBitmap = null;
	
	public static Bitmap fetchSnapshot() throws IOException, OptionsNotSetException, InvalidAuthException{
		
		final String lineBreak = "\r\n";
		
		Bitmap bmp = null;

		boolean unauthorized = false;
		boolean badAuth = false;
		
		lastActivity = System.currentTimeMillis();
		
		try{
			host = Uri.parse(url).getHost();
			path = Uri.parse(url).getPath();
			int port = Uri.parse(url).getPort();
			// A port of -1 means the url named none, so the HTTP default of 80 is used.
			socket = new Socket(host, port < 0 ? 80 : port);
		} catch(Exception e){ 
			// a failed connection shows up when the request is written
		}
			
		if(socket != null){
			try{
				
				inputStream = socket.getInputStream();
				outputStream = socket.getOutputStream();
				writer = new BufferedWriter(new OutputStreamWriter(outputStream));
				dataInput = new DataInputStream(inputStream);
				
			} catch(IOException e){
				// a failed connection shows up when the request is written
			} 
		}
		
		lastActivity = System.currentTimeMillis();
		
		try{
			
			// The millisecond timestamp in the query makes every request url different, which
			// works with the Cache-Control header to avoid cached images.
			String request = "GET "+url+"?"+Long.toString(System.currentTimeMillis())+" HTTP/1.1"+lineBreak+"Host: "+host+lineBreak+"Connection: keep-alive"+extraHeaders+lineBreak+"Cache-Control: max-age=0, must-revalidate, no-cache"+lineBreak+lineBreak;
			writer.write(request);
			writer.flush();
			// Three matchers run over the same byte stream: header_end for the blank line,
			// lengthBytes for the Content-Length prefix, and unauthByteArray for a 401 status
			// line.
			byte[] unauthByteArray = new String("HTTP/1.1 401").getBytes();
						
			String lengthString = "Content-Length: ";

			byte[] lengthBytes = lengthString.getBytes();
			int lengthIndex = 0;
			boolean collectingSize = false;
			
			int size = 0;
			
			byte[] header_end = {13,10,13,10}; // \r\n\r\n
			int header_i = 0;
			boolean header_end_found = false;
			
			int unauth_i = 0;
			
			byte[] b_input = new byte[1];
			ByteArrayOutputStream imageSize = new ByteArrayOutputStream();
			
			while(dataInput.read(b_input) != -1){
				
				// header_i counts how much of CRLF CRLF has matched; reaching 4 ends the header
				// scan with the body next.
				if(header_end[header_i] == b_input[0]){
					
					header_i++;
					if(header_i == header_end.length){
						header_end_found = true;
						break;
					} 
					
				} else {
					header_i = 0;
				}
				
				// After the full prefix matches, digits are collected up to the CR that ends that
				// header, so "Content-Length: 5120" yields "5120".
				if(collectingSize){
					if(b_input[0]!=13){
						imageSize.write(b_input[0]);
					} else {
						collectingSize = false;
					}
				}
				
				// Prefix matching pauses while digits are collected, and it is case-sensitive, so
				// only this exact spelling is recognised.
				if(!collectingSize && lengthBytes[lengthIndex]==b_input[0]){
					lengthIndex++;
					if(lengthIndex == lengthBytes.length){	
						collectingSize = true;
					}
				} else {
					lengthIndex = 0;
				}
				
				// Matching "HTTP/1.1 401" stops the scan immediately.
				if(unauthByteArray[unauth_i]==b_input[0]){
						
					unauth_i++;
					if(unauth_i == unauthByteArray.length){

						unauthorized = true;
						break;
					}
				} else unauth_i = 0;
			}
			
			// The thrown Exception is caught below and turned into InvalidAuthException, since
			// both flags are then set.
			if(!header_end_found && unauthorized){
				badAuth = true;
				throw new Exception("unauthorized");
			}
							
			// Without a Content-Length header imageSize stays empty, parseInt throws, and the call
			// ends as OptionsNotSetException.
			size = Integer.parseInt(new String(imageSize.toByteArray()));
			lastActivity = System.currentTimeMillis();
			
			if(size < 0){
				throw new IOException("invalid content length");
			}
			
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			
			// read until the whole body has arrived or the stream ends
			int bytes_read = 0;
			// Reads in slices of at most 4096 bytes without going past size: a size of 10000 reads
			// 4096, 4096, then 1808. An early end of stream leaves a short body.
			while(bytes_read < size){
				int count = dataInput.read(chunk, 0, Math.min(chunk.length, size - bytes_read));
				if(count == -1) break;
				body.write(chunk, 0, count);
				bytes_read += count;
			}
			
			byte[] outByte = body.toByteArray();
			// decodeByteArray returns null for data it cannot decode, which falls through to
			// lastBitmap below.
			bmp = BitmapFactory.decodeByteArray(outByte, 0, outByte.length);
			lastActivity = System.currentTimeMillis();
			
		} catch(Exception e){
			
			disconnect();
			// Only the 401 path sets both flags, so every other failure, including connection
			// errors, becomes OptionsNotSetException.
			if(unauthorized && badAuth){
				throw new InvalidAuthException();
			}
			throw new OptionsNotSetException();
		}
		
		
		if(bmp != null){
			lastBitmap = bmp;
			bmp = Bitmap.createBitmap(bmp);
			
		} else {
			// Before any successful decode, lastBitmap is still null and so is the result.
			bmp = lastBitmap;
		}
		
		lastActivity = System.currentTimeMillis();
		
		// The connection is closed after every fetch despite the keep-alive header, so each call
		// opens a new socket.
		inputStream.close();
		outputStream.close();
		socket.close();
		
		return bmp;
	}
	
	public static void setUrl(String s){
		url = s;
	}
	
	public static void disconnect() throws IOException{
		// Closes only a socket that has connected; before the first fetch it does nothing.
		if(socket != null && socket.isConnected()){
			socket.close();
		}
	}
}
