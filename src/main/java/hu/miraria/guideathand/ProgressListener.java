package hu.miraria.guideathand;

/**
 * Receives copy progress; it is called on the copying thread, not the UI thread.
 */
interface ProgressListener { void onProgress (long progress); } // callback to inform
