/*
 * Data holder: the constructor sets name, size and count; index and ratio start at zero.
 */
package ralvaria;

public final class RouteFile
{
	public String name = "";
	public int size = 0;
	public int count = 0;
	public int index = 0;
	public float ratio = 0;
	
	public RouteFile(String name, int size, int count)
	{
		this.name = name;
		this.size = size;
		this.count = count;
	}
}
