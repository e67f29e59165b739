/*
 * Stand-in (not the real product): the server and device commands of the scan screens.
 */
package standin;

public class Scan extends Area {
}
