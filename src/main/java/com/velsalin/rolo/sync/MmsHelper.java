package com.velsalin.rolo.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Sms;
import android.text.TextUtils;

import com.google.android.mms.ContentType;
import com.google.android.mms.util_alt.SqliteWrapper;
import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.blocking.BlockManager;
import com.velsalin.rolo.contacts.GroupConversationCache;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.request.RequestParams;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.DualSimUtil;
import com.velsalin.rolo.prefs.FileManager;
import com.velsalin.rolo.ui.support.EventProfiler;
import com.velsalin.rolo.ui.support.SmsController;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class MmsHelper {

	private static final Uri MMS_URI = Mms.CONTENT_URI;

	/*
	 * marks the unread MMS of a thread up to the given date as read and seen
	 */
	public static int markMmsRead(String thId, Long lastDate) {
		ContentResolver contentResolver = ApplicationNekt.getAppContext().getContentResolver();
		int rc = 0;
		try {
			ContentValues values = new ContentValues();
			values.put(Mms.READ, 1);
			values.put(Mms.SEEN, 1);
			// Only rows of this thread that are still unread (read = 0) and whose date is not
			// after lastDate are changed; rc is the provider's count of updated rows and stays 0
			// if the update throws.
			rc = contentResolver.update(Mms.CONTENT_URI, values, Mms.THREAD_ID + " = ? AND " + Mms.READ + " = ? AND " + Mms.DATE + " <= ? ", new String[] { thId, String.valueOf(0),
					String.valueOf(lastDate) });
			logMms("(markMmsRead) marked " + rc + " message(s) read");
		} catch (Exception e) {
			logMms("(markMmsRead) failed.. exception = " + e.getMessage());
			e.printStackTrace();
		}
		return rc;
	}

	public static Cursor getUnreadInboxMsgs2() {
		Cursor c = null;
		String where = null;
		int rc = 0;
		// Divided by 1000 because the MMS date column is in seconds, which is also why the
		// builders below multiply it by 1000; for example, 1,700,000,000,500 ms becomes
		// 1,700,000,000.
		long seen = SmsController.getInstance().getLastSeenTime() / 1000;
		where = "read = 0 AND date > " + seen;
		where += " AND msg_box = " + Mms.MESSAGE_BOX_INBOX + " ";
		ContentResolver cr = ApplicationNekt.getAppContext().getContentResolver();
		try {
			// Returns null when the query throws; otherwise the caller owns the cursor, which is
			// left before its first row and must be closed.
			c = cr.query(Mms.CONTENT_URI, null, where, null, Mms.DEFAULT_SORT_ORDER);
		} catch (Exception e) {
			logMms("getUnreadInboxMsgs: exception: " + e.getMessage());
		}
		if (c != null) {
			rc = c.getCount();
			logMms("getUnreadInboxMsgs(): " + rc + " unread");
		}

		return c;
	}

	/**
	 * A null type gives false, while a non-null type that is not numeric makes parseInt throw
	 * NumberFormatException to the caller.
	 */
	private static boolean isFromAddressType(String type) {
		// 137 is the PDU header type of the 'from' address
		return (type != null && Integer.parseInt(type) == 137);
	}

	/**
	 * Treats the Uri's path as a local file path and reads the whole file into memory 1024 bytes
	 * at a time; the stream is closed in finally even when a read fails.
	 */
	public static byte[] readFileBytes(Uri _uri) throws IOException {
		FileInputStream fis = new FileInputStream(_uri.getPath());
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int b;
		byte[] buffer = new byte[1024];

		try {
			while ((b = fis.read(buffer)) != -1) {
				baos.write(buffer, 0, b);
			}
		} finally {
			fis.close();
		}
		return baos.toByteArray();
	}

	public static Cursor queryUri(Context context, Uri uri) {
		if (uri != null) {
			// The caller must close the returned cursor; a null uri gives null without touching
			// the resolver.
			return context.getContentResolver().query(uri, null, null, null, null);
		}
		return null;
	}

	private static Cursor queryConversation(Context mContext, String threadId, String[] projection) {
		final Uri sAllThreadsUri = Uri
				.parse("content://mms-sms/conversations/");
		Uri.Builder uriBuilder = Uri.withAppendedPath(sAllThreadsUri, threadId).buildUpon();
		// Sorted newest first, so after moveToFirst the cursor sits on the thread's latest
		// message; a null or empty result becomes null so callers can read the row directly.
		Cursor c = mContext.getContentResolver().query(uriBuilder.build(), projection, null, null, " normalized_date DESC ");
		if (c == null || c.getCount() == 0) {
			return null;
		}
		c.moveToFirst();
		return c;
	}

	public static Cursor queryThreadMessages(String threadId) {
		if (threadId == null) {
			ContactSyncer.logThread("failure, threadId=null");
			return null;
		}
		try {
			Context mContext = ApplicationNekt.getAppContext();
			final Uri sAllThreadsUri = Uri
					.parse("content://mms-sms/conversations/");

			Uri.Builder uriBuilder = Uri.withAppendedPath(sAllThreadsUri, threadId).buildUpon();
			// The thread id is added as a path segment of the mms-sms conversations uri, which
			// merges SMS and MMS rows; the cursor comes back unpositioned, or null if the query
			// throws.
			return mContext.getContentResolver().query(uriBuilder.build(), getMessageProjection(), null, null, " normalized_date DESC ");
		}
		catch (Exception e) {
			e.printStackTrace();
			ContactSyncer.logThread("exception querying: " + e.getLocalizedMessage());
			return null;
		}
	}

	/**
	 * Asks for both SMS columns (address, body) and MMS columns (m_type, msg_box, sub), because
	 * rows from the merged conversation uri can come from either table.
	 */
	private static String[] getMessageProjection() {
		return new String []{"transport_type", "_id", "thread_id", "address", "body", "date", "date_sent", "read",
		"type", "status", "locked", "error_code", "thread_id", "person", "sub", "sub_cs", "m_type", "msg_box",
		"d_rpt", "rr", "err_type", "locked", "st", "text_only", "sub_id", "sim_imsi", "sim_slot",
		"sim_id" };
	}

	/*
	 * queries the sms of the request's phone numbers, page by page
	 */
	public static Cursor querySmsMessages(RequestParams p) {
		// The phone variants let the address filter match the same number written in different
		// formats.
		if (p.isPhoneEmpty()) return null;
		Context mContext = ApplicationNekt.getAppContext();
		Cursor c = null;
		String where = "";

		ArrayList<String> phoneVariants = Utilities.getPhoneVariants(p.getPhone(), new String [0]);
		// A positive getLeast() is the lower date bound. Otherwise the else branch uses a bound
		// about ten years back: 3652 days is 315,532,800,000 ms before now.
		if (p.getLeast() > 0) {
			where = "date < ? AND date > ? AND (" + ContactSyncer.buildAddressFilter(phoneVariants) + ")";
			try {
				// LIMIT and OFFSET are added to the sort order string, so getPage() is used
				// directly as the number of rows skipped; with a page size of 50 and a page of
				// 100, rows 101 to 150 are returned.
				c = mContext.getContentResolver().query(
						Sms.CONTENT_URI,
						null,
						where,
						new String[] { String.valueOf(p.getLast()),
								String.valueOf(p.getLeast()) },
						"date DESC limit " + p.getPageSize() + " offset "
								+ p.getPage());

			} catch (Exception e) {
				ContactSyncer.logThread("query by phone failed. e="
						+ e.getLocalizedMessage());
				return null;
			}
		} else {
			where = "date < ? AND date > ? AND (" + ContactSyncer.buildAddressFilter(phoneVariants) + ")";
			// Fallback lower bound used when the request gives no least date.
			Long mdate = System.currentTimeMillis()
					- TimeUnit.DAYS.toMillis(3652L);
			try {
				c = mContext.getContentResolver().query(
						Sms.CONTENT_URI,
						null,
						where,
						new String[] { String.valueOf(p.getLast()),
								String.valueOf(mdate) },
						"date DESC limit " + p.getPageSize() + " offset "
								+ p.getPage());

			} catch (Exception e) {
				ContactSyncer.logThread("query by phone failed. e="
						+ e.getLocalizedMessage());
				return null;
			}
		}

		return c;
	}

	public static void logMms(String log) {
		// Each MMS log line goes out at level 5 with a fixed prefix, so this helper's messages can
		// be found together.
		Utilities.log(5, "---> (mms) " + log);
	}

	/**
	 * Opens the uri through the content resolver and decodes it. Returns null if opening throws,
	 * and otherwise whatever decodeStream gives, which is null for data it cannot decode; the
	 * stream is closed whenever it was opened.
	 */
	public static Bitmap loadMmsImage(Uri uri) {
		InputStream imageStream = null;
		Bitmap b = null;
		try {
			ContentResolver cr = ApplicationNekt.getAppContext().getContentResolver();
			imageStream = cr.openInputStream(uri);
			b = BitmapFactory.decodeStream(imageStream);
		}
		catch (Exception e) {
			logMms("getMmsImage: caught exception=" + e.getLocalizedMessage());
			e.printStackTrace();
		} finally {
			if (imageStream != null) {
				try {
					imageStream.close();
				} catch (IOException e) {
				}
			}
		}
		return b;
	}

	/**
	 * Rotates about the origin with filtering on; createBitmap returns a new bitmap and leaves the
	 * source unchanged.
	 */
	private static Bitmap rotateBitmap(Bitmap source, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	/**
	 * Reads the EXIF orientation from the original file at imgPath, not from bmp. If the EXIF read
	 * fails, bmp is returned unrotated.
	 */
	private static Bitmap correctOrientation(String imgPath, Bitmap bmp) {
		Bitmap b = bmp;
		ExifInterface exif;
		int orientation = ExifInterface.ORIENTATION_UNDEFINED;
		try {
			exif = new ExifInterface(imgPath);
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
		} catch (IOException e) {
			e.printStackTrace();
			return b;
		}
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				b = rotateBitmap(bmp, 90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				b = rotateBitmap(bmp, 180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				b = rotateBitmap(bmp, 270);
				break;
			// Normal, undefined and mirrored orientations all land here and are rotated by 0
			// degrees.
			case ExifInterface.ORIENTATION_NORMAL:
			default:
				b = rotateBitmap(bmp, 0);
				break;
		}
		return b;
	}

	private static Bitmap getCompressedBitmap(String fullscreenUri) {
		Bitmap bmp = null;
		try {
			// decodeFile returns null for an unreadable path; any exception raised while
			// compressing makes this method return null.
			bmp = ImageUtils.compressBitmap(BitmapFactory.decodeFile(fullscreenUri), 90, 307200L);
		} catch (Exception e) {
			logMms("getCompressedBitmap: caught exception: " + e.getMessage());
			e.printStackTrace();
			return null;
		}
		logMms("getCompressedBitmap: compressed bitmap size = " + bmp.getByteCount());
		return bmp;
	}

	/**
	 * Pipeline: decode and compress the source file, rotate the result using the source file's
	 * EXIF, then write it to destPath. Returns false when no bitmap was produced or any step
	 * throws, and true only after the file is written and closed.
	 */
	public static Boolean compressMmsAttachment(String attachmentUri, String destPath, int... args) {
		try {
			logMms("Compression: start");
			Bitmap compressedBitmap = getCompressedBitmap(attachmentUri);
			if (compressedBitmap != null) {
				compressedBitmap = correctOrientation(attachmentUri, compressedBitmap);

				OutputStream destFile = new FileOutputStream(destPath);

				// PNG is lossless, so Android ignores the quality value 100 here.
				compressedBitmap.compress(Bitmap.CompressFormat.PNG, 100, destFile);
				destFile.close();
			} else {
				return false;
			}
		} catch (Exception e) {
			logMms("compressMmsAttachment: caught exception: " + e.getMessage());
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private static boolean isTooBigSize(int size) {
		// The limit is 2,000,000 bytes. A size of 0 or less, such as the -1 given when the
		// provider has no size, counts as not too big, so the copy goes ahead and only the check
		// after the copy can reject it.
		return size > 0 && size > 2000000;
	}

	private static boolean isFileTooBig(File f) {
		return f != null && f.length() > 2000000L;
	}

	private static int getFileSizeFromProvider(Uri uri) {
		// Asks the provider for its _size column only.
		Cursor cc = ApplicationNekt.getAppContext().getContentResolver().query(
				uri, new String[] { "_size" }, null, null, null, null);
		try {
			// Returns -1 when the cursor is null or empty, the size is null, or parsing fails
			// (including values above Integer.MAX_VALUE); the cursor is closed in finally on every
			// path.
			if (cc != null && cc.moveToFirst() && !cc.isNull(0)) {
					String s = cc.getString(0);
					return Integer.parseInt(s);
			}
		} catch (Exception e) {
			logMms("getFileSizeFromProvider failed. e=" + e.getMessage());
			return -1;
		} finally {
			if (cc != null) {
				cc.close();
			}
		}
		return -1;
	}

	public static Bitmap decodeLocalImage(Uri uri) {
		// Works only when the uri's path is a local file; returns null if that file does not
		// exist.
		File f = new File(uri.getPath());
		if (!f.exists())
			return null;
		return BitmapFactory.decodeFile(f.getAbsolutePath());
	}

	/*
	 * returns path of the copied file
	 */
	public static String copyFileToExternal(Uri uri, boolean forSending) {
		boolean status = false;
		File nativeFile = null;

		try {
			FileManager fm = FileManager.getInstance();
			String rp = fm.getImagePathFromUri(uri);
			if (rp != null) {
				int size = getFileSizeFromProvider(uri);
				if (!forSending || !isTooBigSize(size)) {
					String dir = fm.getDocumentsDirPath();
					if (dir != null) {
						nativeFile = new File(dir, newMediaFileName());
						File f = new File(rp);
						status = Utilities.copyFile(f, nativeFile);
						// Each failure throws so that all of them reach the one catch, which sets
						// status to false and logs the reason.
						if (!status) throw new Exception("copy failed");
						if (forSending) {
							if (isFileTooBig(nativeFile)) {
								status = false;
								throw new Exception("destination file too big, size=" + nativeFile.length() + " bytes");
							}
						}
					} else throw new Exception("external directory path null");
				} else throw new Exception("source file too big, size=" + size + " bytes");

			} else throw new Exception("source path null");

		} catch (Exception e) {
			status = false;
			logMms("copyFile: failed: " + e.getMessage());
		}
		if (status) logMms("copyFile: success. dest=" + nativeFile.getAbsolutePath());
		if (status) {
			return nativeFile.getAbsolutePath();
		} else if (nativeFile != null) {
			nativeFile.delete();
		}
		return "";
	}

	private static String newMediaFileName() {
		// Names differ only by the millisecond, so two copies made in the same millisecond would
		// get the same file name.
		return "mms_media_" + System.currentTimeMillis();
	}

	/**
	 * Scans the message's address rows for the one whose PDU type is 'from'. found is set on the
	 * first such row, so the loop ends there and keeps that row's address.
	 */
	private static String getSenderAddress(int mid, int subid) {

		Context ac = ApplicationNekt.getAppContext();
		ContentResolver cr = ac.getContentResolver();
		Uri addrUri = Uri.parse("content://mms/" + mid + "/addr");
		String[] selection = new String[] { "address", "charset", "type" };
		boolean found = false;
		String ftxt = null;
		Cursor cursor = SqliteWrapper.query(ac, cr, addrUri, selection, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				String from = cursor.getString(2);
				if (isFromAddressType(from)) {
					found = true;
					String number = cursor.getString(0);
					if (number != null) {
						// numeric addresses are preferred over others
						try {
							// Dashes are removed only for this numeric test; for example
							// "555-0100" parses as 5550100 and counts as numeric.
							Long.parseLong(number.replace("-", ""));
							ftxt = number;
						} catch (NumberFormatException nfe) {
							if (ftxt == null) {
								ftxt = number;
							}
						}
					}
				}
			} while (!found && cursor.moveToNext());
		}
		if (cursor != null) cursor.close();
		// When extractDigits gives a result, the returned address is the digits-only form rather
		// than the raw provider text.
		String ph = Utilities.extractDigits(ftxt);
		if (ph != null) ftxt = ph;
		return ftxt;
	}

	// addresses of a message, the 'from' address first
	public static ArrayList<String> getRecipientAddresses(Context context, int msgId) {
		ArrayList<String> list = new ArrayList<String>();
		Uri uri = Uri.parse("content://mms/" + msgId + "/addr");
		Cursor c = SqliteWrapper.query(context, context.getContentResolver(), uri,
				new String[] { "address", "charset", "type" }, null, null, null);
		if (c == null) return list;
		while (c.moveToNext()) {
			String number = c.getString(0);
			number = normalizeAddress(number);
			if (number == null) continue;
			if (isFromAddressType(c.getString(2)))
				// the 'from' number gets moved to top
				list.add(0, number);
			else list.add(number);
		}
		c.close();
		return list;
	}

	/**
	 * Finds the thread's newest message, then returns its first text part cut to 140 characters.
	 * Returns "" when there is no text part, and null when the thread or its parts cannot be
	 * queried.
	 */
	public static String getThreadDisplayName(Context cxt, String threadId) {
		Cursor msgs = queryConversation(cxt, threadId, new String []{});
		if (msgs == null) {
			return null;
		}

		int msgId = msgs.getInt(0);
		msgs.close();
		msgs = retrievePartsCursor(msgId);
		if (msgs == null) {
			return null;
		}

		String text = null;
		while (msgs.moveToNext()) {
			String ct = msgs.getString(msgs.getColumnIndex("ct"));
			if (ct != null && ContentType.isTextType(ct)) {
				text = readTextFromCursor(msgs);
				text = truncateText(text);
				break;
			}
		}
		msgs.close();
		if (text == null) {
			text = "";
		}

		return text;
	}

	public static MessageRecord getConversationEntry(Context context, String threadId) {
		Long start = System.currentTimeMillis();
		Uri uri = GroupConversationCache.getInstance().getConversationsUri();
		String[] projection = new String[] { "_id", "type", "recipient_ids" };
		// The thread id is placed straight into the selection, so it must be a numeric id.
		Cursor c = context.getContentResolver().query(uri, projection, "_id = " + threadId, null, null);
		if (c == null) {
			logMms("search: lookup failed for thread_id=" + threadId);
			return null;
		}
		if (c.getCount() == 0) {
			logMms("search: lookup failed for thread_id=" + threadId);
			c.close();
			return null;
		}
		c.moveToFirst();
		MessageRecord mr = new MessageRecord();
		String id = c.getString(0);
		// The record's phone number field holds the thread id, not a phone number.
		mr.setPhoneNumber(id);
		int type = c.getInt(1);
		mr.setType(type);
		// Only conversations of type 1 go on to address resolution; any other type is returned
		// with just its id and type set.
		if (type != 1) {
			c.close();
			return mr;
		}
		String recipientIds = c.getString(2);
		ContactSyncer syncer = ContactSyncer.getInstance();
		mr.setGroup(true);
		if (mr.isGroup()) {
			String addresses = syncer.resolveRecipientAddresses(recipientIds);
			mr.setNormalizedAddress(addresses);
			if (addresses != null) {
				// Size is the number of space-separated addresses; for example "111 222 333" gives
				// 3.
				mr.setSize(addresses.split(" ").length);
			}
		} else {
			String address = syncer.resolveRecipientAddress(recipientIds);
			mr.setNormalizedAddress(address == null ? syncer.resolveThreadAddress(context, id) : address);
		}
		logMms("getConvEntry: took " + Long.valueOf(System.currentTimeMillis() - start.longValue()) + "");
		c.close();
		return mr;
	}

	/**
	 * Returns every part row whose mid equals id, or null if the query throws. The caller must
	 * close the cursor.
	 */
	private static Cursor retrievePartsCursor(int id) {
		String where = "mid = " + id;
		Uri uri = Uri.parse("content://mms/part");
		Cursor msgs = null;
		Context cxt = ApplicationNekt.getAppContext();
		try {
			msgs = cxt.getContentResolver().query(uri, null, where, null, null);
		} catch (Exception e) {
			logMms("retrievePartsCursor: exception, e=" + e.getMessage());
			e.printStackTrace();
		}
		return msgs;
	}
	/**
	 * Only logs and never changes a record. Image, audio and video parts get a type-specific
	 * message, SMIL parts are silent, and any other type is logged as unknown.
	 */
	private static void logUnsupportedPart(String contentType, Cursor cursor) {
		if (contentType == null)
			return;
		else if (ContentType.isImageType(contentType)) {
			logMms("loadFromCursor: skipping unsupported image type from attachment. cursor=" + DatabaseUtils.dumpCurrentRowToString(cursor));
		}
		else if (ContentType.isAudioType(contentType)) {
			logMms("loadFromCursor: skipping unsupported audio type from attachment. cursor=" + DatabaseUtils.dumpCurrentRowToString(cursor));
		}
		else if (ContentType.isVideoType(contentType)) {
			logMms("loadFromCursor: skipping unsupported video type from attachment. cursor=" + DatabaseUtils.dumpCurrentRowToString(cursor));
		}
		// SMIL parts are not logged
		else if (!contentType.contains("smil")) {
			logMms("loadFromCursor: skipping unknown type(" + contentType + ") from attachment. cursor=" + DatabaseUtils.dumpCurrentRowToString(cursor));
		}
	}

	/**
	 * A non-null _data means the text is stored in a file, which is read through the part uri. The
	 * inline text column is used only when _data is null, because readPartText returns "" rather
	 * than null.
	 */
	private static String readTextFromCursor(Cursor msgs) {
		String data = msgs.getString(msgs.getColumnIndex("_data"));
		String partId = msgs.getString(msgs.getColumnIndex("_id"));

		String text = null;
		if (data != null) {
			text = readPartText(partId);
		}
		if (text == null) {
			text = msgs.getString(msgs.getColumnIndex("text"));
		}
		return text;
	}

	/**
	 * Limits the text to 140 characters; a 200-character text keeps only its first 140.
	 */
	private static String truncateText(String text) {
		if (text != null && text.length() > 140) {
			text = text.substring(0, 140);
		}
		return text;
	}

	/**
	 * Null becomes ""; any other string comes back with the same content.
	 */
	public static String nullToEmpty(String s) {
		if (s == null)
			s = "";
		else s += "";
		return s;
	}

	/**
	 * Decodes the part as UTF-8 and joins its lines with no separator, so "a\nb" becomes "ab". An
	 * IOException keeps whatever was read before it. The result is never null; failure gives "" or
	 * partial text.
	 */
	public static String readPartText(String partId) {
		StringBuilder sb = new StringBuilder();
		Uri uri = Uri.parse("content://mms/part/" + partId);
		InputStream is = null;
		String text = "";
		try {
			ContentResolver cr = ApplicationNekt.getAppContext().getContentResolver();
			is = cr.openInputStream(uri);
			if (is != null) {
				InputStreamReader isr = new InputStreamReader(is, "UTF-8");
				BufferedReader reader = new BufferedReader(isr);
				String temp = reader.readLine();
				while (temp != null) {
					sb.append(temp);
					temp = reader.readLine();
				}
			}
		} catch (IOException e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// closing input stream failed
				}
			}
		}
		text = sb.toString();
		return text;
	}

	/**
	 * Returns null when the m_type value does not give a default sub, the message is already read,
	 * it has no addresses, or the sender is blocked. Otherwise it builds a kind-2222 record for a
	 * notification.
	 */
	public static MessageRecord buildNotificationMessage(Cursor c) {
		MessageRecord mr = new MessageRecord();
		mr.setKind(2222);
		int subId = c.getInt(c.getColumnIndex("m_type"));
		mr.setSubId(subId);
		if (!mr.hasDefaultSub()) return null;
		int read = Integer.parseInt(c.getString(c.getColumnIndex("read")));
		if (read == 1) {
			return null;
		}
		mr.setMessageId(c.getString(c.getColumnIndex("sub")));
		String id = c.getString(c.getColumnIndex("_id"));
		mr.setSlot(Integer.parseInt(id));
		ArrayList<String> addresses = getRecipientAddresses(ApplicationNekt.getAppContext(), Integer.parseInt(id));
		if (addresses == null || addresses.size() == 0) {
			return null;
		}
		// More than two addresses make the record a group whose normalized address is all of them
		// joined by spaces. Otherwise the first address, which is the 'from' when present, is
		// used.
		if (addresses.size() > 2) {
			mr.setGroup(true);
			String normalizedAddress = TextUtils.join(" ", addresses);
			mr.setNormalizedAddress(normalizedAddress);
		} else {
			mr.setGroup(false);
			mr.setNormalizedAddress(addresses.get(0));
		}
		// In this record the first address goes into the body field, and the text found below goes
		// into the address field.
		mr.setBody(addresses.get(0));
		/*
		 * check if phone no blocked
		 */
		if (BlockManager.getInstance().isBlockedSms(mr, Utilities.isStrictBlocking())) {
			logMms(Utilities.maskPhoneNumber(mr.getNormalizedAddress()) + " ---> Blocked no, skip notification");
			return null;
		}
		String body = "";

		Cursor cp = retrievePartsCursor(Integer.parseInt(id));
		if (cp != null) {
			while (cp.moveToNext()) {
				String id2 = cp.getString(cp.getColumnIndex("_id"));
				String ct = cp.getString(cp.getColumnIndex("ct"));
				String mid = cp.getString(cp.getColumnIndex("mid"));

				// Skips any part whose mid is not this message's id.
				if (!mid.equals(String.valueOf(id) )) continue;
				if (ct.startsWith("text")) {
					String data = cp.getString(cp.getColumnIndex("_data"));
					if (data != null) {
						body = readPartText(id2);
					}
					else {
						body = cp.getString(cp.getColumnIndex("text"));
					}
					// Keeps scanning text parts until one gives non-empty text, so an empty first
					// text part does not stop the search.
					if (!Utilities.isEmpty2(body))
					break;
				}
			}
			cp.close();
		}
		mr.setAddress(body);
		mr.setPhoneNumber(c.getString(c.getColumnIndex("thread_id")));
		/*
		 * seconds to millis
		 */
		mr.setDate(c.getLong(c.getColumnIndex("date")) * 1000L);
		return mr;
	}

	private static boolean isAudioType(String ct) {
		// Covers ogg and wav content types as audio in addition to what ContentType supports.
		return "application/ogg".equals(ct) || (ct != null && ct.contains("audio/wav"));
	}

	private static Uri partUri(String id) {
		Uri uri = null;
		String mid = id;
		// An empty id gives a null uri instead of a uri with no part id.
		if (!Utilities.isEmpty2(mid)) uri = Uri.parse("content://mms/part/" + mid);
		return uri;
	}

	private static String normalizeAddress(String number) {
		// Reduces the address to its digits, the form used when comparing and storing addresses
		// here.
		String ph = Utilities.extractDigits(number);
		return ph;
	}

	public static boolean isSearchViabilityChecked() {
		// Defaults to false, so the viability check counts as not done until
		// markSearchViabilityChecked runs.
		boolean status = AppPreferences.getBoolean2("mms_search_viability_checked_status", false);
		return status;
	}

	public static boolean isSearchViable() {
		// Defaults to true, so search counts as viable until setSearchViable(false) is stored.
		boolean viable = AppPreferences.getBoolean2("mms_search_viable", true);
		return viable;
	}

	public static void setSearchViable(boolean viable) {
		logMms("setSearchViable: setting to " + viable);
		AppPreferences.putBoolean("mms_search_viable", viable);
	}

	public static void markSearchViabilityChecked() {
		logMms("marking search viability done");
		AppPreferences.putBoolean("mms_search_viability_checked_status", true);
	}

	/*
	 * builds an mms record from a conversation cursor; for notifications the
	 * sender address is looked up, otherwise phoneNo is used when the record is
	 * not deliverable
	 */
	public static MessageRecord buildMmsMessage(Cursor c, boolean isNotifi, String phoneNo, MessageColumnMap cmap, DualSimUtil.SimSlotDetails simDetails) {
		if (c == null || c.getCount() == 0) return null;
		int mid = c.getInt(MessageColumnMap.getThreadsIdIndex(c));
		if (mid <= 0) {
			return null;
		}
		MessageRecord mr = new MessageRecord();
		mr.setKind(2222);
		mr.loadMsgBox(c, MessageColumnMap.getMsgBoxIndex(c));
		mr.setSlot(mid);
		/*
		 * mtype equals subid
		 */
		mr.loadSubId(c, MessageColumnMap.getMmsTypeIndex(c));

		mr.setPhoneNumber(c.getString(cmap.getThreadIdIndex(c)));
		mr.setPriority(c.getInt(cmap.getReadIndex(c)));
		mr.setMessageId(c.getString(cmap.getSubIndex(c)));
		/*
		 * seconds to millis
		 */
		mr.setDate(c.getLong(cmap.getDateIndex(c)) * 1000L);
		mr.setType(mr.getSubId());

		Cursor cp = retrievePartsCursor(mid);
		if (cp != null) {
			// Column indexes are looked up once, before the loop, instead of once per row.
			int pid_ix = cmap.getIdIndex(cp);
			int ct_ix = cmap.getCtIndex(cp);
			int path_mid = cmap.getMidIndex(cp);
			int path_ix = cmap.getDataIndex(cp);
			while (cp.moveToNext()) {
				String pid = cp.getString(pid_ix);
				String ct = cp.getString(ct_ix);
				String smid = cp.getString(path_mid);
				if (smid != null && smid.equals(String.valueOf(mid))) {
					String data = cp.getString(path_ix);
					boolean md = false;
					// Image parts are added as kind 1, video as kind 3, audio as kind 2, and other
					// supported non-SMIL types as kind 5; text parts are loaded into the record
					// instead.
					if (ContentType.isSupportedImageType(ct)) {
						md = mr.addPart(1, partUri(pid));
					} else if (ContentType.isSupportedVideoType(ct)) {
						md = mr.addPart(3, partUri(pid));
					} else if (ContentType.isSupportedAudioType(ct) || isAudioType(ct)) {
						md = mr.addPart(2, partUri(pid));
					} else if (ContentType.isTextType(ct)) {
						if ((md = mr.loadText(data, pid, cp)) == false)
							logMms("loadFromCursor: null body for mid=" + smid);
					} else if (ContentType.isSupportedType(ct)) {
						if (!ct.contains("smil")) md = mr.addPart(5, partUri(pid));
					}
					// Only parts that have a stored file and were not taken by the record are
					// logged as unsupported.
					if (data != null && !md) {
						logUnsupportedPart(ct, cp);
					}
				}
			}
		}
		// Notifications get the sender from the address table. Other records fall back to phoneNo
		// only when the record says it is not deliverable.
		if (isNotifi) {
			String origin = getSenderAddress(mid, mr.getSubId());
			mr.setNormalizedAddress(origin);
		} else if (!mr.isDeliverable()) mr.setNormalizedAddress(phoneNo);
		if (cp != null && !cp.isClosed()) cp.close();
		DualSimUtil.getInstance().updateMsgLogSimSlot(c, simDetails, mr);
		return mr;
	}

	public static MessageRecord buildSmsMessage(Cursor c, RequestParams p, DualSimUtil.SimSlotDetails simDetails, EventProfiler mProfile, MessageColumnMap cmap) {
		MessageRecord mr;
		String phone = c.getString(cmap.getAddressIndex(c));
		// For requests of type 2, rows with no address, or whose number is from a different
		// country than the requested phone, are dropped before a record is built.
		if (p.getType() == 2 && Utilities.isEmpty2(phone)) {
			ContactSyncer.logThread("Phone no is NULL.. draft mesg?");
			return null;
		}
		else if (p.getType() == 2 && !Utilities.isSameCountry(Utilities.extractDigits(phone), Utilities.extractDigits(p.getPhone()))) {
			return null;
		}
		if (phone != null) {
			phone = phone.replaceAll("", "");
		}
		mr = new MessageRecord();
		mr.setType(c.getInt(cmap.getTypeIndex(c)));
		// Rows that isSent() reports true for are not imported.
		if (mr.isSent()) {
			Utilities.log(5, "Ignoring Draft sms : ");
			return null; // do not import draft messages from the sms database
		}
		mr.setSlot(c.getInt(MessageColumnMap.getMmsIdIndex(c)));
		mr.setPhoneNumber(c.getString(cmap.getMmsThreadIdIndex(c)));
		mr.setNormalizedAddress(phone);
		mr.setLabel(c.getString(cmap.getPersonIndex(c)));
		// Kept as stored, with no multiplication, unlike the MMS builders, because SMS dates are
		// already in milliseconds.
		mr.setDate(c.getLong(cmap.getMmsDateIndex(c)));
		mr.setThreadId(c.getInt(cmap.getStatusIndex(c)));
		mr.setAddress(c.getString(cmap.getBodyIndex(c)));
		mr.setPriority(c.getInt(cmap.getMmsReadIndex(c)));
		DualSimUtil.getInstance().updateMsgLogSimSlot(c, simDetails, mr);

		return mr;
	}

}
