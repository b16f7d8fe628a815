package de.solnebex.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * Asset utils for different purposes.
 *
 */
public class AssetUtils
{
    private static final String LOG_TAG = "ASSET_UTILS";
    
    /**
     * Recursively copy all files or directories in a directory within the asset dir.
     * 
     * @param context Context to acquire asset manager
     * @param srcDirName Directory name of the source.
     * @param targetDir Destination directory.
     */
    public static void copyAssetFolder( Context context, String srcDirName, File targetDir )
    {
        AssetManager assetManager = context.getAssets();
        String[] files = null;
        try {
            files = assetManager.list( srcDirName );
            targetDir.mkdirs();

            for( String file : files ) {
                copyInnerAssetFolder( context, srcDirName, targetDir, file );
            }
        }
        catch (IOException e) {
            Log.e( LOG_TAG, "Failed to list the assets in " + srcDirName, e );
        }
    }


    /**
     * An asset path with no entries below it is taken as a file, so an empty asset directory is
     * copied as a file, not recreated.
     */
    private static void copyInnerAssetFolder( Context context, String srcDirName, File targetDir, String subFolder )
    {
        AssetManager assetManager = context.getAssets();
        String[] files = null;

        try {
            files = assetManager.list( srcDirName + "/" + subFolder );

            if( files == null || files.length == 0 ) {
                // The thrown exception is caught below and routes this path to the single-file
                // copy, which ends the recursion.
                throw new IOException(); // No entries below this path: treat it as a single file.
            }

            File newDir = new File( targetDir, subFolder );
            newDir.mkdirs();

            for( String file : files ) {
                // srcDirName and targetDir stay fixed; only the relative path grows, e.g. "img"
                // then "img/a.png".
                copyInnerAssetFolder( context, srcDirName, targetDir, subFolder + "/" + file );
            }
        }
        catch (IOException e) { // Recursive call ends normally here.
            copyFileAsset( context, srcDirName, targetDir, subFolder );
        }
    }


    /**
     * Copies one asset to the same relative path below targetDir in 1024-byte chunks; a failure is
     * swallowed and can leave a partial file. The streams are closed either way.
     */
    private static void copyFileAsset( Context context, String srcDirName, File targetDir, String filename )
    {
        File outFile = new File( targetDir, filename );
        outFile.getParentFile().mkdirs();

        try (InputStream in = context.getAssets().open( srcDirName + "/" + filename );
             OutputStream out = new FileOutputStream( outFile )) {

            // Only the first read bytes of each chunk are written, so the final short chunk is not
            // padded.
            byte[] buffer = new byte[1024];
            int read = in.read( buffer );

            while (read != -1) {
                out.write( buffer, 0, read );
                read = in.read( buffer );
            }
        }
        catch (IOException e) {
        }
    }

}
