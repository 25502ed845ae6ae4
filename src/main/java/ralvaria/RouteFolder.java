/*
 * Data holder pairing a route folder name with an integer value.
 */
package ralvaria;

public final class RouteFolder
{
	public String name = "";
	public int value = 0;
	
	public RouteFolder(String name, int value)
	{
		this.name = name;
		this.value = value;
	}
}
