/*
 * Stand-in (not the real product): the server and device commands of the alarms screens.
 */
package standin;

public class Alarms extends Area {
}
