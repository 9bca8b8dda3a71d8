/*
 * The app's FileProvider (authority <package>.cxxprovider in the manifest): the support library's.
 */
package cxx.mobi.tools;

public class FileProvider extends android.support.v4.content.FileProvider {
}
