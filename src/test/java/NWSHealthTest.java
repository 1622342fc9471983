/*
 * Tests the health lantern applet against a StubServer on a free port. Some tests open NWSHealth
 * in a window through AppletStage and read screen pixels or the lines the host prints. Others
 * build an NWSHealth by hand, drive its NWHealthStream with poll, backdate the status with lasted,
 * then call CheckMailNotification and count the mail lines the server prints. Counts are taken
 * before each action and compared after, because the printed buffer is static and keeps output
 * from every earlier test in the run.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.net.URL;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NWSHealthTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own server and close stops
	 * it afterwards.
	 */
	private final AppletStage stage;

	public NWSHealthTest() throws Exception {
		stage = new AppletStage();
	}

	@After
	public void close() {
		stage.close();
	}

	@Test
	public void lanternShowsServerStatusAndBadWhenServerIsGone() throws Exception {
		// Set before opening, so the very first poll already reads red.
		stage.server.status = 3;
		// width and height size the applet through AppletHost, so pixel 10,10 lies inside it.
		final Applet health = stage.open("NWSHealth", "HealthURL=/health", "Delay=1", "width=40", "height=80");
		AppletStage.waitFor("the red lantern", () -> AppletStage.near(AppletStage.pixel(health, 10, 10), Color.red));

		// With the server gone, GetData catches the IOException and leaves status 0, which the
		// test expects to show as black.
		stage.server.stop();
		AppletStage.waitFor("the bad lantern", () -> AppletStage.near(AppletStage.pixel(health, 10, 10), Color.black));
	}

	@Test
	public void redStatusMailsTheServer() throws Exception {
		stage.server.status = 3;
		int before = AppletStage.count("mail: status 3");
		// NotifyRedFirstTime=0 is expected to let the red notice go without any wait.
		stage.open("NWSHealth", "HealthURL=/health", "GIFsType=1", "NotifyRed=on", "NotifyRedFirstTime=0", "MailURL=/mail");
		AppletStage.waitFor("the mail", () -> AppletStage.count("mail: status 3") > before);
	}

	@Test
	public void clickShowsHealthPageOnlyWhenSet() throws Exception {
		Applet withPage = stage.open("NWSHealth", "HealthURL=/health", "HealthHTML=/health.html");
		click(withPage);
		assertTrue(AppletStage.printed().contains("showDocument: " + stage.base() + "health.html\n"));

		// A second applet without HealthHTML must add no showDocument line when clicked.
		int shown = AppletStage.count("showDocument:");
		click(stage.open("NWSHealth", "HealthURL=/health"));
		assertEquals(shown, AppletStage.count("showDocument:"));

		// Host without Port: the page is on the protocol's default port.
		click(stage.open("NWSHealth", "HealthURL=/health", "HealthHTML=/health.html", "Host=localhost"));
		assertTrue(AppletStage.printed().contains("showDocument: http://localhost/health.html\n"));
	}

	private static void click(Applet applet) {
		// The press is dispatched straight to the applet, so neither window focus nor a real mouse
		// is needed.
		applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
				InputEvent.BUTTON1_MASK, 10, 10, 1, false, MouseEvent.BUTTON1));
	}

	/** An applet set up as init() sets it for GIFsType 1 with the given notice times, without its poll thread. */
	private NWSHealth notifying(int yellowFirst, int yellowOther, int redFirst) throws Exception {
		// Fields are set directly instead of calling init, so nothing polls on its own; each poll
		// and each check happens only when the test calls it.
		NWSHealth health = new NWSHealth();
		health.GIFsType = 1;
		health.host = "localhost";
		health.port = stage.server.port;
		health.mailURLString = "/mail";
		health.notifyYellowFlag = true;
		health.notifyYellowThisTime = yellowFirst;
		health.notifyYellowOtherTime = yellowOther;
		health.notifyRedFlag = true;
		health.notifyRedThisTime = redFirst;
		health.healthStream = new NWHealthStream(new URL(stage.base(), "/health"));
		return health;
	}

	private void poll(NWSHealth health, int status) {
		stage.server.status = status;
		health.healthStream.GetData();
	}

	/** Lets the status seem to have lasted the given minutes. */
	private static void lasted(NWSHealth health, int minutes) {
		// The time is moved back from now, not from its old value, so calling lasted with 1 twice
		// still means one minute, not two.
		health.healthStream.statusChangeTime.setTime(System.currentTimeMillis() - minutes * 60000L);
	}

	@Test
	public void noticeWaitsFirstTimeThenRepeatsOnlyWithOtherTime() throws Exception {
		// Yellow is first noticed after 1 minute and then every 2; red is noticed after 1.
		NWSHealth health = notifying(1, 2, 1);
		int yellow = AppletStage.count("mail: status 2");
		int red = AppletStage.count("mail: status 3");

		poll(health, 2);
		health.CheckMailNotification();
		// Zero minutes have passed since the change, below the first time of 1, so no mail is
		// expected yet.
		assertEquals(yellow, AppletStage.count("mail: status 2"));
		lasted(health, 1);
		health.CheckMailNotification();
		assertEquals(yellow + 1, AppletStage.count("mail: status 2"));
		lasted(health, 1);
		health.CheckMailNotification();
		// Still 1 minute: no repeat is expected until the OtherTime of 2 is reached, which the
		// next check reaches.
		assertEquals(yellow + 1, AppletStage.count("mail: status 2"));
		lasted(health, 2);
		health.CheckMailNotification();
		assertEquals(yellow + 2, AppletStage.count("mail: status 2"));

		// Red has no OtherTime: one notice while it lasts.
		poll(health, 3);
		lasted(health, 1);
		health.CheckMailNotification();
		lasted(health, 5);
		health.CheckMailNotification();
		assertEquals(red + 1, AppletStage.count("mail: status 3"));
	}

	@Test
	public void newStatusArmsNoticeAgainAndOnlyGIFsType1Mails() throws Exception {
		// With all times 0, a check may mail as soon as the status is red.
		NWSHealth health = notifying(0, 0, 0);
		int red = AppletStage.count("mail: status 3");

		poll(health, 3);
		health.CheckMailNotification();
		health.CheckMailNotification();
		// Two checks on one red spell mail once, because the first check sets
		// mailNotificationDone.
		assertTrue(health.healthStream.mailNotificationDone);
		poll(health, 1);
		// GetData sees a different status and clears the flag, arming the notice again.
		assertFalse(health.healthStream.mailNotificationDone);
		poll(health, 3);
		health.CheckMailNotification();
		// Two red spells, so two mails.
		assertEquals(red + 2, AppletStage.count("mail: status 3"));

		// With GIFsType 4, a fresh red spell is expected to send no mail.
		health.GIFsType = 4;
		poll(health, 1);
		poll(health, 3);
		health.CheckMailNotification();
		assertEquals(red + 2, AppletStage.count("mail: status 3"));
	}

	@Test
	public void healthStatusChangesOnlyWithTheReplyAndIsBadWhenNoNumber() throws Exception {
		NWHealthStream stream = new NWHealthStream(new URL(stage.base(), "/health"));
		stage.server.status = 2;
		stream.GetData();
		long changed = stream.statusChangeTime.getTime();
		stream.mailNotificationDone = true;
		// The sleep makes any restarted change time differ, so equal times prove that the same
		// reply left it untouched.
		Thread.sleep(5);
		stream.GetData();
		assertEquals(2, stream.status);
		assertEquals(changed, stream.statusChangeTime.getTime());
		assertTrue(stream.mailNotificationDone);

		// The image's first line is no number, so parseInt throws NumberFormatException and
		// newStatus stays 0.
		stream.healthURL = new URL(stage.base(), "/1GRN.GIF");
		stream.GetData();
		assertEquals(0, stream.status);
	}
}
