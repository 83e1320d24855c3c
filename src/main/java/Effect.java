/**
 * Effect type; only declared.
 */
class Effect
{
}
