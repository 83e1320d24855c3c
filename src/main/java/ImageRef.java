/**
 * A queued image: its resource name and the id passed to the packed-image reader.
 */
class ImageRef
{
	String name;
	long id;
}
