/*
 * Stand-in (not the real product): the server and device commands of the home screens.
 */
package standin;

public class Home extends Area {
}
