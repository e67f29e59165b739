/*
 * Stand-in (not the real product): the server and device commands of the records screens.
 */
package standin;

public class Records extends Area {
}
