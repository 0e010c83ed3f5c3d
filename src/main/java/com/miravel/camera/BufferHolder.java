/*
 * Abstract holder pairing a public byte array with a separate int length.
 */
package com.miravel.camera;

abstract class BufferHolder{
	
    public byte[] data;   
    public int length;     

}
