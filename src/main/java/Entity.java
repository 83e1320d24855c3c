//实体的基类
public abstract class Entity
{
	//type of entity
	public byte kind; 
	//EventEntry of this entity
	public EventEntry info;
}
