/*
 * Stand-in (not the real product): the server and device commands of the lan screens.
 */
package standin;

public class Lan extends Area {
}
