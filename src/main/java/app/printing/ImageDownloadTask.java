/*
 * Downloads an image from a URL on a background thread, saves it as a JPEG, lays it out at the
 * printer width and writes printer bytes to the shared output stream in Globals. Progress and
 * outcome are reported only through static Globals flags, each change followed by savePreferences
 * so readers of the same preferences file see it. The constructor creates the target file,
 * onPreExecute records the start time and sets downloadingMode, and doInBackground then runs
 * download, decode, save, layout, encode and write in that order. The activity is held in a static
 * field, so createImageFile and every task use the activity passed to the most recent constructor.
 */
package app.printing;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import broadcast.BroadcastSender;
import raster.BitmapEncoder;
import raster.BitmapPrintEncoder;
import text.TextJoiner;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class ImageDownloadTask extends AsyncTask<String, Integer, Boolean>
{
	/**
	 * Static so the static createImageFile can reach it; each new task overwrites it for all
	 * instances.
	 */
	public static Activity activity;
	public final String url;
	/**
	 * Temporary .jpg in the app's pictures directory, created by the constructor; it stays null
	 * when both creation attempts fail.
	 */
	public File imageFile;
	/**
	 * Set in onPreExecute, so the 150000 ms limit in the read loop also counts connecting and the
	 * status check.
	 */
	public Date startTime;
	/**
	 * Handle on the file named after the package plus _preferences, through which Globals state is
	 * saved and reloaded; it is fetched again before most loads.
	 */
	public SharedPreferences preferences;

	/**
	 * Stores the activity and URL, then creates the target file, retrying once on IOException. If
	 * the retry fails too, it records a download error with no timeout, saves and reloads the
	 * flags and cancels the task.
	 */
	public ImageDownloadTask(Activity activity, String url)
	{
		ImageDownloadTask.activity = activity;
		this.url = url;
		try
		{
			imageFile = createImageFile();
		}
		catch (IOException e)
		{
			Log.i("DownloadImage", "Oops! It looks we cannot create file for the downloading image! " +
					"Try another time or canceling.");
			try
			{
				imageFile = createImageFile();
			}
			catch (IOException io)
			{
				Globals.downloadTimeout = false;
				Globals.downloadError = true;
				// Saved first and then reloaded, so Globals ends up holding the persisted values.
				preferences = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Activity.MODE_PRIVATE);
				Globals.savePreferences(preferences);
				Globals.loadPreferences(preferences);
				cancel(true);
			}
		}
	}

	/**
	 * Needs the static activity to be set first; throws IOException when the file cannot be
	 * created.
	 */
	public static File createImageFile() throws IOException
	{
	    // Create an image file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String imageFileName = TextJoiner.join("JPEG_", timeStamp, "_");
	    File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
	    // createTempFile inserts a random part between prefix and suffix and creates the empty
	    // file at once, so two calls within the same second still get distinct files.
	    File image = File.createTempFile(
		        imageFileName,  /* prefix */
		        ".jpg",         /* suffix */
		        storageDir      /* directory */
	    );
	    return image;
	}

	/**
	 * Runs before doInBackground. Stored flags are loaded before downloadingMode is set, so the
	 * save starts from the persisted values rather than whatever is in memory.
	 */
	@Override
	public final void onPreExecute()
	{
		super.onPreExecute();
		startTime = new Date();
		preferences = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Activity.MODE_PRIVATE);
		Globals.loadPreferences(preferences);
		Globals.downloadingMode = true;
		Globals.savePreferences(preferences);
	}

	/**
	 * The params argument is ignored; the URL comes from the constructor. It returns false when
	 * the URL, connection, status check, stream opening, a later read or decoding fails, each time
	 * after setting downloadError and saving. When the timeout stops the loop it returns true,
	 * with the timeout left in Globals.
	 */
	@Override
	public final Boolean doInBackground(String... params)
	{
		File img = imageFile;
		// Reloaded on the worker thread, so the downloadTimeout and downloadError checks below
		// start from the persisted values.
		preferences = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Activity.MODE_PRIVATE);
		Globals.loadPreferences(preferences);
		Boolean conStatus = true;
		String connectStatus = "Connecting ok";
		URL url = null;
		HttpURLConnection urlConnection = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		BufferedInputStream input = null;
		String tmpString = this.url;
		Log.i("DownloadImage", "url tmpString: ");
		Log.i("DownloadImage", tmpString);
		try
		{
			url = new URL(tmpString);
		}
		catch (MalformedURLException e)
		{
			Log.i("DownloadImage", "url exception: ");
			e.printStackTrace();
			Globals.downloadError = true;
			Globals.savePreferences(preferences);
			return false;
		}
		Log.i("DownloadImage", "url passed ");
		try
		{
			// openConnection only builds the connection object; the network is first used by
			// connect below.
			urlConnection = (HttpURLConnection) url.openConnection();
		}
		catch (IOException e)
		{
			Log.i("DownloadImage", "HttpUrlConnection exception: ");
			connectStatus = e.toString();
			Log.i("Connection error: ", connectStatus);
			conStatus = false;
			Globals.downloadError = true;
			Globals.savePreferences(preferences);
			return conStatus;
		}
		Log.i("DownloadImage", "url.openConnection passed ");
		try
		{
			urlConnection.connect();
		}
		catch (IOException e)
		{
			connectStatus = e.toString();
			Log.i("Connection error: ", connectStatus);
			conStatus = false;
			Globals.downloadError = true;
			Globals.savePreferences(preferences);
			return conStatus;
		}
		Log.i("DownloadImage", "connect() passed ");
		try
		{
			// Any status other than 200 counts as failure; getResponseCode is called again only
			// for the log, and the connection is disconnected before returning.
			if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				Log.i("DownloadImage", "response not ok and return conStatus ");
				conStatus = false;
				Log.i("DownloadImage", "response code: ");
				Log.i("DownloadImage", urlConnection.getResponseCode() + ": " + urlConnection.getResponseMessage());
				Globals.downloadError = true;
				Globals.savePreferences(preferences);
				urlConnection.disconnect();
				return conStatus;
			}
		}
		catch (IOException e)
		{
			Log.i("DownloadImage", "connection response not ok exception: ");
			e.printStackTrace();
			Globals.downloadError = true;
			Globals.savePreferences(preferences);
			return false;
		}
		Log.i("DownloadImage", "response passed ");
		// Only the status is read from urlConnection: its socket is let go here.
		urlConnection.disconnect();
		try
		{
			// A second, separate request fetches the body; the status checked above belongs to the
			// first request.
			input = new BufferedInputStream(url.openStream());
		}
		catch (IOException e)
		{
			Log.i("DownloadImage", "bufferedInputStream exception: ");
			e.printStackTrace();
			Globals.downloadError = true;
			Globals.savePreferences(preferences);
			return false;
		}
		Log.i("DownloadImage", "buffInputStream of url.openStream passed ");
		byteArrayOutputStream = new ByteArrayOutputStream();
		// The whole body is gathered in memory in 1024-byte chunks before any decoding.
		byte[] buffer = new byte[1024];
		int len = 0;
		try
		{
			// Primes len before the loop. For an empty body read returns -1, the loop is skipped,
			// decoding zero bytes gives null, and the task returns false.
			len = input.read(buffer);
		}
		catch (IOException e)
		{
			Log.i("DownloadImage", "bufferedInputStream read buf exception: ");
			e.printStackTrace();
			Globals.downloadError = true;
			Globals.savePreferences(preferences);
		}
		Log.i("DownloadImage", "in read first 1024 byte passed ");
		Boolean checkConnectionTimeout = false;
		// Each pass writes the chunk read last and then reads the next, so the final -1 is never
		// written. The loop stops as soon as downloadTimeout and downloadError are both set,
		// whether by the check below or by values loaded from preferences.
		while (len != -1)
		{
			if (Globals.downloadTimeout && Globals.downloadError)
				break;
			try
			{
				byteArrayOutputStream.write(buffer, 0, len);
				len = input.read(buffer);
				// Checked only after each read returns, so one slow read is not cut short; 150000
				// ms is two and a half minutes.
				Long timeTaken = (new Date()).getTime() - startTime.getTime();
				Log.i("DownloadImage", "timeout connection in ms: " + 150000);
				Log.i("DownloadImage", "time taken in ms: " + timeTaken);
				if (timeTaken > 150000)
				{
					// The flag makes the update and cancel happen once; on the next pass both
					// Globals flags are set and the loop breaks.
					if (!checkConnectionTimeout)
					{
						// stop downloading once the timeout has passed
						checkConnectionTimeout = true;
						Globals.downloadTimeout = checkConnectionTimeout;
						Globals.downloadError = checkConnectionTimeout;
						Globals.savePreferences(preferences);
						preferences = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Activity.MODE_PRIVATE);
						Globals.loadPreferences(preferences);
						// cancel(true) marks the task cancelled and interrupts its thread; leaving
						// the loop still depends on the Globals flags test.
						cancel(true);
					}
				}
			} catch (IOException e)
			{
				Log.i("DownloadImage", "bufferedInputStream read buf exception: ");
				e.printStackTrace();
				Globals.downloadError = true;
				Globals.savePreferences(preferences);
				cancel(true);
				// The read failed: the bytes so far are dropped and nothing is printed.
				len = -1;
				conStatus = false;
			}
		}
		Log.i("DownloadImage", "before close out buff");
		try
		{
			// Closing a ByteArrayOutputStream has no effect, so toByteArray below still returns
			// the downloaded bytes.
			byteArrayOutputStream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		Log.i("DownloadImage", "before close in buff");
		try
		{
			input.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// When the download timed out or a read failed, the task returns here without decoding,
		// saving or printing.
		if (!conStatus || (Globals.downloadTimeout && Globals.downloadError))
		{
			return conStatus;
		}
		else
		{
			BitmapFactory.Options options=new BitmapFactory.Options();
			options.inMutable = true;
			// The image format is detected from the bytes themselves, not from the URL.
			Bitmap bitmap = BitmapFactory.decodeByteArray(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length, options);
			// Content that is no image counts as a failed download.
			if (bitmap == null)
			{
				Globals.downloadError = true;
				Globals.savePreferences(preferences);
				return false;
			}
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, byteArrayOutputStream);
			int imageWidth = bitmap.getWidth();
			int imageHeight = bitmap.getHeight();
			Log.i("DownloadImage", "ImageWidth: " + imageWidth);
			Log.i("DownloadImage", "ImageHeight: " + imageHeight);
			// imagePath is set and the broadcast sent only after the file stream opens; an
			// IOException here is only logged, and printing still goes on from the in-memory
			// bitmap.
			try (FileOutputStream fileOutputStream = new FileOutputStream(img))
			{
				// Always written as JPEG at quality 100, whatever format was downloaded, which
				// matches the .jpg suffix.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
				Globals.imagePath = img.getAbsolutePath();
				// Saved at once: PrintTask reloads the preferences every second while this runs.
				Globals.savePreferences(preferences);
				Log.d("sender", "Broadcasting message");
				// Receivers registered for image-update-event through BroadcastSender learn that a
				// new image file is saved; the message extra is fixed text.
				Intent intent = new Intent("image-update-event");
				intent.putExtra("message", "Lets update image!");
				BroadcastSender.getInstance(activity).sendBroadcast(intent);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			int bmWidth = bitmap.getWidth();
			int bmHeight = bitmap.getHeight();
			// The canvas width in pixels: for example imageWidth 48 gives 384. BitmapEncoder
			// receives imageWidth itself, not this product.
			int printWidth = (Globals.imageWidth * 8);
			Log.i("DownloadImage", "GW: " + printWidth);
			Bitmap resized;
			// Only wider images are scaled; an image exactly printWidth wide takes the else branch
			// and is drawn at x 0.
			if (bmWidth > printWidth)
			{
				Log.i("DownloadImage", "image width > Globals imageWidth * 8");
				// One ratio scales both axes to keep the aspect. For example, 1200x900 with printWidth
				// 384 gives 0.32, which produces 384x288.
				float ratio = ((float) printWidth) / ((float) bmWidth);
				Matrix matrix = new Matrix();
				Log.i("DownloadImage", "Lets post scale: " + ratio);
				matrix.postScale(ratio, ratio);
				// Passing true applies bilinear filtering while scaling.
				Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bmWidth, bmHeight, matrix, true);
				// Both branches build a printWidth-wide RGB_565 canvas 24 rows taller than the image
				// and fill it white. The image is centered horizontally at the top, so the extra rows
				// stay blank.
				resized = Bitmap.createBitmap(printWidth, resizedBitmap.getHeight() + 24, Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(resized);
				Paint paint = new Paint();
				canvas.drawColor(Color.WHITE);
				canvas.drawBitmap(resizedBitmap, (printWidth - resizedBitmap.getWidth()) / 2, 0.0f, paint);
			}
			else
			{
				// narrower images are centered without scaling
				Log.i("DownloadImage", "image width <= Globals imageWidth * 8");
				Log.i("DownloadImage", "Lets stretch image?");
				// Example: a 300x200 image with printWidth 384 gets a 384x224 canvas and is drawn
				// at x = (384 - 300) / 2 = 42.
				resized = Bitmap.createBitmap(printWidth, bmHeight + 24, Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(resized);
				Paint paint = new Paint();
				canvas.drawColor(Color.WHITE);
				canvas.drawBitmap(bitmap, (printWidth - bmWidth) / 2, 0.0f, paint);
			}
			// The flags are saved once more before any bytes reach the printer.
			Globals.savePreferences(preferences);
			byte[] imageBytes = null;
			// Encoded for every printer, but only the 00:0D:18 path and its retry write these
			// bytes.
			imageBytes = BitmapPrintEncoder.encode(resized);
			// Sent only after BitmapEncoder output, on the path for all other addresses.
			byte[] resetPrinter = {0x1B, 0x40};
			try
			{
				// Printers whose address contains 00:0D:18 receive the BitmapPrintEncoder bytes.
				// All others receive the BitmapEncoder bytes followed by resetPrinter.
				if (Globals.bluetoothDeviceAddress.contains("00:0D:18"))
				{
					Log.i("DownloadImage", "printer with MAC starts with 00:0D:18");
					// A null address, stream or socket in this block raises NullPointerException,
					// handled below as a failed print with no reconnect.
					Globals.outputStream.write(imageBytes);
					Log.i("DownloadImage", "Print successfully");
					preferences = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Activity.MODE_PRIVATE);
					Globals.loadPreferences(preferences);
					Globals.printingInProgress = false;
					Globals.printingFailed = false;
				}
				else
				{
					Log.i("DownloadImage", "printer with unfiltered MAC");
					// convert must run before getImageBytes; null or empty output marks the print
					// failed and nothing is written.
					BitmapEncoder mBitmapEncoder = new BitmapEncoder(resized, Globals.imageWidth);
					mBitmapEncoder.convert();
					if ((mBitmapEncoder.getImageBytes() != null) && (mBitmapEncoder.getImageBytes().length > 0))
					{
						// Globals.socket is dereferenced here for the log alone, so a null socket
						// also ends in the NullPointerException handler.
						Log.i("DownloadImage", "mmSocket isConnected: " + Globals.socket.isConnected());
						Globals.outputStream.write(mBitmapEncoder.getImageBytes());
						Globals.outputStream.write(resetPrinter);
						Log.i("DownloadImage", "Print successfully");
						// Reloaded before setting the print flags, so the save below starts from
						// the persisted values.
						preferences = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Activity.MODE_PRIVATE);
						Globals.loadPreferences(preferences);
						Globals.printingInProgress = false;
						Globals.printingFailed = false;
					}
					else
					{
						Log.i("DownloadImage", "Print failed");
						preferences = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Activity.MODE_PRIVATE);
						Globals.loadPreferences(preferences);
						Globals.printingInProgress = false;
						Globals.printingFailed = true;
					}
				}
				// inProgress is cleared on every outcome reached here.
				Globals.inProgress = false;
				Globals.savePreferences(preferences);
				// The canvas bitmap is not used after the write, so its pixels are freed here.
				resized.recycle();
			}
			catch (NullPointerException e)
			{
				// Marks the print failed and clears both progress flags without trying the printer
				// again.
				e.printStackTrace();
				Log.i("DownloadImage", "Print failed");
				preferences = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Activity.MODE_PRIVATE);
				Globals.loadPreferences(preferences);
				Globals.printingInProgress = false;
				Globals.printingFailed = true;
				Globals.inProgress = false;
				Globals.savePreferences(preferences);
			}
			catch (Exception e)
			{
				// Any other exception, such as an IOException from a write, leads to one reconnect
				// and one retry of the same layout.
				e.printStackTrace();
				Log.i("DownloadImage", "Print failed");
				try
				{
					Globals.reconnectPrinter();
				}
				catch (Exception e1)
				{
					// only an IOException from reconnecting is handled here
					if (!(e1 instanceof IOException))
						throw (RuntimeException) e1;
					e1.printStackTrace();
				}
				// When reconnecting did not restore the link, the else branch records the failure
				// with no second write.
				if (Globals.isPrinterConnected())
				{
					// The retry repeats the first attempt's printer choice and flag handling, but
					// catches only IOException from the writes.
					if (Globals.bluetoothDeviceAddress.contains("00:0D:18"))
					{
						Log.i("DownloadImage", "printer with MAC starts with 00:0D:18");
						try
						{
							Globals.outputStream.write(imageBytes);
							Log.i("DownloadImage", "Print successfully at second try");
							preferences = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Activity.MODE_PRIVATE);
							Globals.loadPreferences(preferences);
							Globals.printingInProgress = false;
							Globals.printingFailed = false;
							Globals.inProgress = false;
							Globals.savePreferences(preferences);
						}
						catch (IOException e1)
						{
							e1.printStackTrace();
							Log.i("DownloadImage", "Print failed at second try");
							preferences = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Activity.MODE_PRIVATE);
							Globals.loadPreferences(preferences);
							Globals.printingInProgress = false;
							Globals.printingFailed = true;
							Globals.inProgress = false;
							Globals.savePreferences(preferences);
						}
					}
					else
					{
						Log.i("DownloadImage", "printer with unfiltered MAC at second try");
						// A new encoder converts resized again, since the first attempt's encoder
						// is out of scope here.
						BitmapEncoder mBitmapEncoder = new BitmapEncoder(resized, Globals.imageWidth);
						mBitmapEncoder.convert();
						if ((mBitmapEncoder.getImageBytes() != null) && (mBitmapEncoder.getImageBytes().length > 0))
						{
							Log.i("DownloadImage", "mmSocket isConnected: " + Globals.socket.isConnected());
							try
							{
								Globals.outputStream.write(mBitmapEncoder.getImageBytes());
								Globals.outputStream.write(resetPrinter);
								Log.i("DownloadImage", "Print successfully at second try");
								preferences = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Activity.MODE_PRIVATE);
								Globals.loadPreferences(preferences);
								Globals.printingInProgress = false;
								Globals.printingFailed = false;
								Globals.inProgress = false;
								Globals.savePreferences(preferences);
							} catch (IOException e1)
							{
								e1.printStackTrace();
								Log.i("DownloadImage", "Print failed at second try");
								preferences = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Activity.MODE_PRIVATE);
								Globals.loadPreferences(preferences);
								Globals.printingInProgress = false;
								Globals.printingFailed = true;
								Globals.inProgress = false;
								Globals.savePreferences(preferences);
							}
						}
						else
						{
							Log.i("DownloadImage", "Print failed image null at second try");
							preferences = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Activity.MODE_PRIVATE);
							Globals.loadPreferences(preferences);
							Globals.printingInProgress = false;
							Globals.printingFailed = true;
							Globals.inProgress = false;
							Globals.savePreferences(preferences);
						}
					}
					// resized is recycled on both retry paths once the retry is done.
					resized.recycle();
				}
				else
				{
					// The printer could not be reached again: the print failed.
					preferences = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Activity.MODE_PRIVATE);
					Globals.loadPreferences(preferences);
					Globals.printingInProgress = false;
					Globals.printingFailed = true;
					Globals.inProgress = false;
					Globals.savePreferences(preferences);
					resized.recycle();
				}
			}
			// Reached only after a successful decode, so this returns true whatever the print
			// outcome; print success is read from printingFailed.
			return conStatus;
		}
	}

	/**
	 * Empty: results reach other screens only through the Globals flags, the saved preferences and
	 * the image-update-event broadcast.
	 */
	@Override
	public final void onPostExecute(Boolean result)
	{
	}
}
