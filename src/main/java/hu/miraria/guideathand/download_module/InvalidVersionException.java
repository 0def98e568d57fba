/*
 * Checked exception; startDownloadFlow catches it from requestContent, showing an alert.
 */
package hu.miraria.guideathand.download_module;

public class InvalidVersionException extends Exception {

    private static final long serialVersionUID = 1313903062145202848L;

}
