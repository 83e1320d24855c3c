/**
 * One entry of the flood fill's open list: a tile and the steps still left on arrival.
 */
class TileNode {

    int x;

    int y;

    int left;

    TileNode(int x, int y, int left) {
        this.x = x;
        this.y = y;
        this.left = left;
    }
}
