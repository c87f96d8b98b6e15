/*
 * Reads and writes text files and bitmaps in the app's private storage through a Context, so every
 * file name is relative to that storage area. Text is written and read as UTF-8 through buffered
 * streams. saveBitmap and loadBitmap work as a pair: both wrap the file stream in Java
 * object-stream classes, so the header written on save is consumed on load before the JPEG bytes
 * are decoded. I/O failures are caught and printed or ignored, never thrown to callers.
 */
package com.ralnovio.seabattleworld.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.StreamCorruptedException;

/**
 * Class which contains the functions needed to read and store data to files.
 * All the methods are static, and there is no need for an instance of the class to exist
 *
 */
public class FileStore {
	/**
	 * Charset name passed to the stream reader and writer; Java accepts "utf8" as an alias for
	 * UTF-8.
	 */
	public static final String ENCODING = "utf8";
	public static final int BUFFER_SIZE = 8192;

	/**
	 * File names under the app's private storage, for use with the Context-based methods below.
	 */
	public static final String CURRENT_GAME_FILE = "currentGame";
	public static final String CHAT_MESSAGES_FILE = "chatMessagesObj";
	public static final String GAME_LIST_FILE = "gameList";

	public static void deleteFile(Context context, String filename) {
		context.deleteFile(filename);
	}

	public static void writeFile(Context context, String filename, String content, boolean append) {
		try {
			FileOutputStream openFileOutput;

			// MODE_APPEND adds to the end of an existing file, while MODE_PRIVATE replaces its
			// contents.
			if (append) {
				openFileOutput = context.openFileOutput(filename, Context.MODE_APPEND);
			} else {
				openFileOutput = context.openFileOutput(filename, Context.MODE_PRIVATE);
			}
			BufferedWriter bufferedWriter = new BufferedWriter(
				new OutputStreamWriter(openFileOutput, ENCODING), BUFFER_SIZE
			);
			bufferedWriter.write(content);
			// Closing the writer flushes the buffer; without it, content shorter than the buffer
			// would never reach the file.
			bufferedWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String readFile(Context context, String filename) {

		FileInputStream openFileInput = null;
		StringBuilder contents = new StringBuilder();
		try {
		    openFileInput = context.openFileInput(filename);
		    BufferedReader bufferedReader = new BufferedReader(
		    	new InputStreamReader(openFileInput, ENCODING), BUFFER_SIZE
		    );
			// Line breaks are rebuilt rather than copied. For example, "a\nb\nc" reads back as
			// "a\nb\nc\n", while the single line "a" gets no trailing newline. An empty first line
			// is dropped with no separator, so "\nb" reads back as "b\n".
			String firstLine = bufferedReader.readLine();
			if (firstLine != null) {
				contents.append(firstLine);
			}
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				// separate the first line from the rest only once
				if (firstLine != null && firstLine.length() > 0) {
					contents.append('\n');
					firstLine = null;
				}
				contents.append(line);
				contents.append('\n');
			}
		} catch (IOException e) {
		} finally {
			if (openFileInput != null) {
				try {
					openFileInput.close();
				} catch (IOException e) {
				}
			}
		}
		return contents.toString();
	}

	public static void deleteRecursively(File file) {
		// Children are deleted first because File.delete fails on a directory that still has
		// entries.
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for(File temp : files) {
				deleteRecursively(temp);
			}
		}
		file.delete();
	}

	public static void saveBitmap(Context context, String filename, Bitmap bmap) {
		try {
			FileOutputStream openFileOutput = context.openFileOutput(filename, Context.MODE_PRIVATE);
			// The object stream writes its own header before the JPEG data, which is why
			// loadBitmap must read through an ObjectInputStream.
			ObjectOutputStream out = new ObjectOutputStream(openFileOutput);
			bmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static Bitmap loadBitmap(Context context, String filename, Bitmap defaultVal) {
		FileInputStream openFileInput;
		try {
			openFileInput = context.openFileInput(filename);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return defaultVal;
		}
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(openFileInput);
		} catch (StreamCorruptedException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// If the object stream could not be opened, in is null here and decodeStream receives
		// null.
		Bitmap bmap = BitmapFactory.decodeStream(in);

		try {
			if (in != null) {
				in.close();
			}
			openFileInput.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bmap;
	}



}
