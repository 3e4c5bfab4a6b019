/*
 * Holds a named id with byte-size and miss counters; a shared static counter issues increasing
 * ids, can be reset, and can be pushed past reserved values.
 */
package ralvaria;

public final class IdSequence
{
	protected String name = "";
	protected int id = -1;
	protected int byteSize = 0, misses = 0;

    private static int idCounter = 0;

    public IdSequence(String name, int id)
	{
		this.name = name;
		this.id = id;
	}


    protected static int nextId()
	{
       return idCounter += 1;
	}



	protected static void resetIds(int from)
	{
        idCounter = from;
	}

	protected static void reserveIds(int until)
	{
	    idCounter = Math.max(idCounter,until+1);

	}
}
