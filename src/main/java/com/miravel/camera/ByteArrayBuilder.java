/*
 * Growable byte buffer: append stores one byte at a time and doubles the capacity when it fills,
 * and toByteArray or toString copy out only the first size bytes.
 */
package com.miravel.camera;

final class ByteArrayBuilder{
	
	protected final int initialSize = 1024;
	protected int size = 0;
	protected int capacity = 0;
	protected byte[] buffer = null;
	
	public ByteArrayBuilder(){
	    capacity = initialSize;
	    buffer = new byte[initialSize];
	}
	
	public final void append(byte ch){
			
		if (size >= capacity){
			
			// Starting at 1024, the 1025th append doubles capacity to 2048 and copies the existing
			// bytes across before storing the new one.
			int newCapacity = capacity * 2;
		
			if(newCapacity >= size){
				
				capacity = newCapacity;
				byte[] newBuffer = new byte[newCapacity];
				
				for(int i=0; i<size; ++i){
					newBuffer[i] = buffer[i];
				}
	
				buffer = newBuffer;
			}
		}
		
		buffer[size] = ch;
		size += 1;
	}
	
	public final byte[] toByteArray(){
		
		byte[] buf = new byte[size];
		
		for(int i=0; i<size; ++i){
			buf[i] = buffer[i];
		}
		
		return buf;
	}
	
	public final String toString(){
		
		StringBuffer buf = new StringBuffer(buffer.length);

		for( int i=0; i<size; ++i){
			// Masking with 0xFF maps each byte to a char from 0 to 255, so every byte becomes
			// exactly one char with no charset decoding.
			buf.append((char) (buffer[i] & 0xFF));
		}
	
		return buf.toString();
	}
}
