import java.io.DataInputStream;

/**
 * One skill of the skill table, which load() reads from /skill.bin.
 */
class SpeciesData
{
	// The skill table, indexed by skill id.
	static SpeciesData[] entries;
	byte iconIndex;
	byte rangeType;
	byte effectKind;
	short baseAttack;
	// Damage multiplier per weather type; 10 is normal.
	byte[] affinity;

	void load()
	{
		// Each call reads the whole file again and replaces entries.
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/skill.bin"));
		try
		{
			// Each entry is 9 bytes: three single bytes, a short, then four affinity bytes.
			short count = dis.readShort();
			entries = new SpeciesData[count];
			for (short i = 0; i < count; i++)
			{
				entries[i] = new SpeciesData();
				entries[i].iconIndex = dis.readByte();
				entries[i].rangeType = dis.readByte();
				entries[i].effectKind = dis.readByte();
				entries[i].baseAttack = dis.readShort();
				entries[i].affinity = new byte[4];
				dis.readFully(entries[i].affinity);
			}
			dis.close();
		}
		catch (Exception e)
		{
			// A failed read is only printed; entries keeps what was filled, and later slots stay
			// null.
			e.printStackTrace();
		}
	}
}
