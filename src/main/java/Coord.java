/**
 * Holds a grid column and row, with flags starting at zero.
 */
class Coord
{ 
	int column;
	int row;
	byte flags;
	//定义基础坐标（坐标）
	Coord(int column, int row)
	{
		this.column = column;
		this.row = row; 

		this.flags = 0;
	}
}
