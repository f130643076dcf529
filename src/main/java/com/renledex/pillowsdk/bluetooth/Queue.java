package com.renledex.pillowsdk.bluetooth;

/**
 * Circular byte buffer: write appends at rear, read and get look from front, and both indexes wrap
 * modulo the array length.
 */
public class Queue {
	private byte[] data;
	private int    front;
	private int    rear;

	public Queue(int size) {
		data = new byte[size];
		rear = 0;
		front = 0;
	}
	/**
	 * Returns array capacity, not how many bytes are queued.
	 */
	public int size() {
		return data != null ? data.length : 0;
	}
	public void clear() {
		rear  = 0;
		front = 0;
		int len = size();
		for (int i=0; i<len; i++) {
			data[i] = 0;
		}
	}
	public boolean full()
	{
		// One slot always stays unused so full and empty differ; a size of 10 holds at most 9
		// bytes.
		if( ((rear + 1) % size()) == front )
			return true;
		else
			return false;
	}
	public boolean empty()
	{
		if( rear == front )
			return true;
		else
			return false;
	}
	public byte get(int pos)
	{
		// Peeks pos bytes past front without removing anything or checking how many are queued.
		return data[(front + pos) % size()];
	}
	public int read()
	{
		int temp;
		if( !empty() )
		{
			temp = data[front];
			front = (front+1)%size();
			// Masking returns 0 to 255, so the 0xFFFF empty result below can't be mistaken for
			// data.
			return temp&0xFF;
		}
		return 0xFFFF;
	}
	public void write( byte val )
	{
		// When full, the byte is dropped without any signal.
		if( !full() ){
			data[rear] = val;
			rear = (rear+1)%size();
		}
	}
}
