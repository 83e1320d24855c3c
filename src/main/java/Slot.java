/**
 * One inventory stack.
 */
class Slot
{
	short itemId;
	/**
	 * A byte count; CampTest expects a stack to stop at 99.
	 */
	byte count;
	byte slotType;
}
