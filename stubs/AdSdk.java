/**
 * Stand-in for the ad SDK, which this project does not have: it shows no ad and only prints that
 * one was asked for.
 */
public class AdSdk {

	public static void start(int first, int second, int third) {
		System.out.println("AdSdk stand-in: ad asked for (" + first + ", " + second + ", " + third + ")");
	}
}
