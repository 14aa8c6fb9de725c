/*
 * Abstract callback passed to ContentBody.writeTo, told a written byte count alongside a total
 * size.
 */
package com.acme.timebox.ab.http.entity.mine.content;

public abstract class WriteByteListener {
	
	public  abstract void  onWritten(long uploadSize,long totalSize); 
	
}
