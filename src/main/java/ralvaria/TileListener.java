/*
 * Callback taking a result code, a byte array and how many of its bytes to use.
 */
package ralvaria;

public interface TileListener
{
	public boolean onData(int result, byte[] data, int length);
}
