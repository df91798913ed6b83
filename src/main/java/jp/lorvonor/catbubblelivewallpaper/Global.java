package jp.lorvonor.catbubblelivewallpaper;

import android.content.Context;

import java.util.Random;

// 共有する値
public class Global {

	public static Random rand = new Random();

	// The bubble system shown now: set by BubbleSystem's constructor and by the engine that shows.
	public static BubbleSystem bs;
	// The running wallpaper service (MyWallpaperService.onCreate), and LivePreference's context.
	public static Context service;
	public static Context context;

	// Background choice: template number, or the user's photo when freeBgFlag.
	public static int bgNum = 0;
	public static boolean freeBgFlag = false;
	// Set when the background changed; MyRenderer reloads its textures on the next frame.
	public static boolean bgChanged = false;
	public static boolean previewChanged = false;

	// Whether the engine shown now is a preview, and that a preview engine was destroyed.
	public static boolean preview = false;
	public static boolean previewFinish = false;
}
