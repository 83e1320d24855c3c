import java.io.DataInputStream;

/**
 * One skill of the skill table, which load() reads from /skill.bin.
 */
class SpeciesData
{
	// One table indexed by skill id, under the name each reader uses.
	static SpeciesData[] species;
	static SpeciesData[] entries;
	static SpeciesData[] table;
	static SpeciesData[] speciesList;
	byte iconIndex;
	byte rangeType;
	byte effectKind;
	short baseAttack;
	// Damage multiplier per weather type; 10 is normal.
	byte[] affinity;

	void load()
	{
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/skill.bin"));
		try
		{
			short count = dis.readShort();
			species = entries = table = speciesList = new SpeciesData[count];
			for (short i = 0; i < count; i++)
			{
				species[i] = new SpeciesData();
				species[i].iconIndex = dis.readByte();
				species[i].rangeType = dis.readByte();
				species[i].effectKind = dis.readByte();
				species[i].baseAttack = dis.readShort();
				species[i].affinity = new byte[4];
				dis.readFully(species[i].affinity);
			}
			dis.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
