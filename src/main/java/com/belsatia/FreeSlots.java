/*
 * Polls an appointment calendar web endpoint for one district and scans each reply for sessions
 * with a minimum age of 18 and free capacity. Matches are logged to the console and to a
 * timestamped text file, and an alarm sound plays when any are found. main reads the arguments,
 * opens the log file, then calls process forever with a sleep between rounds. process steps
 * forward a week at a time from today, passing each date to fetchDataForADate and the raw reply to
 * parseData. Both share the static continueLoop flag, and write needs fileStream to be opened by
 * main first.
 */
package com.belsatia;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

public class FreeSlots {

	/**
	 * Reassigned on every fetch and disconnected in that fetch's finally block, so it never
	 * outlives one request.
	 */
	private static HttpURLConnection con;
	/**
	 * Set by process and cleared either by process after maxLookCount or by fetchDataForADate on a
	 * failed or near-empty reply, which ends the current round early.
	 */
	private static boolean continueLoop;
	private static String currentDate = "03-05-2021";
	private static PrintStream fileStream;
	/**
	 * process checks loopCount after incrementing it, so dates are fetched while it is 1 through
	 * 11: eleven weeks per round.
	 */
	private static int maxLookCount = 10;
	/**
	 * These defaults are replaced in main. With missing arguments they become null and main exits,
	 * so the path must be passed and should end with a separator, because the file name is
	 * appended directly to it.
	 */
	private static String pathGlobal = "C:\\Users\\user1\\cowin\\";
	private static String districtGlobal = "294";
	/**
	 * Parsed as whole seconds before each sleep; a non-numeric value throws after the first round
	 * and ends main.
	 */
	private static String delayinseconds;
	private static boolean LOG_ENABLED =  true;

	public static void main(String[] args) {
		// The expected argument order is path, district, then an optional delay.
		pathGlobal = args.length > 0 ? args[0] : null;
		districtGlobal = args.length > 1 ? args[1] : null;
		delayinseconds = args.length > 2 ? args[2] : null;
		
		if (delayinseconds == null) {
			delayinseconds = "30";
		}
		
		if(pathGlobal == null || districtGlobal == null || pathGlobal.trim().length() == 0 || districtGlobal.trim().length() == 0) {
			System.err.println("Please provide <Path to store> <District>");
			return;
		}

		try {
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
			fileStream = new PrintStream(
					new File(pathGlobal + timeStamp +  ".txt"));
			// Runs until an exception escapes process or the sleep. The catch then ends the
			// program, and finally closes the log file.
			while (true) {
				process();
				TimeUnit.SECONDS.sleep(Long.parseLong(delayinseconds));
			}
		} catch (Exception e) {
			if(LOG_ENABLED) {
				e.printStackTrace();
			}
		} finally {
			if (fileStream != null) {
				fileStream.close();
			}
		}

	}

	/**
	 * The console copy depends on LOG_ENABLED, but the file copy is written on every call.
	 */
	public static void write(String text) throws IOException {
		if(LOG_ENABLED) {
			System.out.println(text);
		}
		fileStream.println(text);

	}

	public static void process() throws ParseException, IOException {
		int loopCount = 0;
		
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
		write("-------- Executing at "+ timeStamp +" -------- ");

		String strDate;

		SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
		Date dateToFetch = Calendar.getInstance().getTime();
		Calendar c = Calendar.getInstance();
		
		write("Starting date: " + dateToFetch);
		continueLoop = true;

		while (continueLoop) {
			write(" -- ");
			loopCount++;
			strDate = formatter.format(dateToFetch);
			String data = fetchDataForADate(strDate);
			parseData(data);
			c.setTime(dateToFetch);
			// Moves the query date on by seven days so that successive fetches cover later weeks.
			c.add(Calendar.DATE, 7);	
			dateToFetch = c.getTime();
			if (loopCount > maxLookCount) {
				continueLoop = false;
			}
		}
	}

	public static String fetchDataForADate(String strDate) throws IOException {
		write("Fetching data for " + strDate);
		// The base address can be overridden with the cowin.api system property.
		String url = System.getProperty("cowin.api", "https://cdn-api.co-vin.in") + "/api/v2/appointment/sessions/calendarByDistrict?district_id="
				+ districtGlobal + "&date=" + strDate;
		String data = "";

		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("GET");

			try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
				StringBuilder content = new StringBuilder();
				String line;
				while ((line = in.readLine()) != null) {
					content.append(line);
					content.append(System.lineSeparator());
				}

				data = content.toString();
				// A reply shorter than 20 characters is taken to mean no further data, so this
				// date is still parsed but the round then stops.
				if (data.length() < 20) {
					continueLoop = false;
				}
				if(LOG_ENABLED) {
					System.out.println(data);
				}
			}
		} catch (Exception e) {
			// On any error, data is still the empty string, because it is assigned only after a
			// full read, so parseData finds no matches.
			continueLoop = false;
			if(LOG_ENABLED) {
				e.printStackTrace();
			}
		} finally {
			con.disconnect();
		}

		return data;
	}

	/**
	 * Scans the text with indexOf instead of a JSON parser. Every occurrence of the 18+ key counts
	 * as one session, and its capacity, centre name and date are read from the text around it.
	 */
	public static void parseData(String data) throws IOException {
		String min_18 = "\"min_age_limit\":18";
		String name = "\"name\":";
		String datetxt = "\"date\":";
		int lastIndexOfmin_18 = 0;
		int lastIndexOfNameStart = 0;
		int lastIndexOfNameEnd = 0;
		int lastIndexOfDateStart = 0;
		int lastIndexOfDateEnd = 0;
		int count = 0;
		int totalAvailCount = 0;

		String hospName = "";
		String avail = "";
		String dateVal = "";

		while (lastIndexOfmin_18 != -1) {

			lastIndexOfmin_18 = data.indexOf(min_18, lastIndexOfmin_18);
			if (lastIndexOfmin_18 != -1) {
				count++;
				// Moving past the key ensures that the next indexOf search advances, so the loop
				// ends once no further match is found.
				lastIndexOfmin_18 = lastIndexOfmin_18 + min_18.length();
				// The slot count sits just before the age key, as in
				// `"available_capacity":5,"min_age_limit":18`. If the third character before the
				// key is a colon, the count is one digit; otherwise everything from the preceding
				// colon up to the comma is read, so 12 gives "12" and 120 gives "120".
				if (data.substring(lastIndexOfmin_18 - min_18.length() - 3, lastIndexOfmin_18 - min_18.length() - 2)
						.equals(":")) {
					avail = data.substring(lastIndexOfmin_18 - min_18.length() - 2,
							lastIndexOfmin_18 - min_18.length() - 1);
				} else {
					avail = data.substring(data.lastIndexOf(":", lastIndexOfmin_18 - min_18.length()) + 1,
							lastIndexOfmin_18 - min_18.length() - 1);
				}

				if (Integer.parseInt(avail) > 0) {
					totalAvailCount = totalAvailCount + Integer.parseInt(avail);

					// The +8 skips the seven characters of "name": plus the value's opening quote.
					// lastIndexOf picks the nearest name before this key, and the date lookup
					// below works the same way.
					lastIndexOfNameStart = data.lastIndexOf(name, lastIndexOfmin_18) + 8;
					lastIndexOfNameEnd = data.indexOf("\"", lastIndexOfNameStart);
					hospName = data.substring(lastIndexOfNameStart, lastIndexOfNameEnd);

					lastIndexOfDateStart = data.lastIndexOf(datetxt, lastIndexOfmin_18) + 8;
					lastIndexOfDateEnd = data.indexOf("\"", lastIndexOfDateStart);
					dateVal = data.substring(lastIndexOfDateStart, lastIndexOfDateEnd);
					write(avail + ";" + dateVal + ";" + hospName);
					System.err.println(avail + ";" + dateVal + ";" + hospName);
				}
			}
		}

		write("Total18+Count: " + count);
		write("Available18+Count: " + totalAvailCount);

		// If any 18+ session has capacity, a banner is written and the alarm plays before this
		// round returns.
		if (totalAvailCount > 0) {
			write("******************************************************************************BOOK******************************************************************************");
			playAlert();
		}
	}

	/**
	 * Blocks for 60 seconds while the clip plays, which delays the next fetch. Errors, including a
	 * missing resource, are only printed.
	 */
	public static void playAlert() {
		try {
			BufferedInputStream audioFile = new BufferedInputStream(getFileFromResourceAsStream("com/belsatia/sound/TF002.WAV"));
			AudioInputStream audioIn = AudioSystem.getAudioInputStream(audioFile);
			Clip clip = AudioSystem.getClip();
			clip.open(audioIn);
			clip.start();
			TimeUnit.SECONDS.sleep(60);
			clip.close();
			audioIn.close();
		} catch (Exception e) {
			if(LOG_ENABLED) {
				e.printStackTrace();
			}
		}

	}
	
	// get a file from the resources folder
	private static InputStream getFileFromResourceAsStream(String fileName) {

	    // The class loader that loaded the class
	    ClassLoader classLoader = FreeSlots.class.getClassLoader();
	    // The name is resolved from the classpath root, and a missing resource raises
	    // IllegalArgumentException.
	    InputStream inputStream = classLoader.getResourceAsStream(fileName);

	    if (inputStream == null) {
	        throw new IllegalArgumentException("file not found! " + fileName);
	    } else {
	        return inputStream;
	    }

	}
}
