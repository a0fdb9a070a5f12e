import java.util.Hashtable;

//	The pet's money, exercise and items (a count per item name), kept in memory while the MIDlet runs.
public final class PetProfile {

	private int					money		= 0;
	private int					exercise	= 0;
	private Hashtable			items		= new Hashtable();

	public final int getMoney() {
		return money;
	}

	public final int getExercise() {
		return exercise;
	}

	public final void addMoney( int amount ) {
		money += amount;
	}

	public final void addExercise( int amount ) {
		exercise += amount;
	}

	public final int getItemCount( String name ) {
		Integer count = (Integer) items.get( name );

		if( count == null )
			return 0;

		return count.intValue();
	}

	public final void addItem( String name ) {
		items.put( name, new Integer( getItemCount( name ) + 1 ));
	}
}
