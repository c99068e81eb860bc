/*
 * Streams a download into a temporary file named dir plus "download", and on a successful close
 * renames it to dir itself. dir therefore acts as a file path, since nothing separates the two
 * parts. If the file cannot be opened, the error is printed and the stream stays null, so later
 * writes throw and close reports failure. onProgress is a hook that receives each chunk length,
 * and 0 at close.
 */
package com.dortefen.xxzl.common.async;

import com.dortefen.xxzl.common.net.http.HttpResponse;
import com.dortefen.xxzl.common.net.request.DataSink;
import com.dortefen.xxzl.common.utils.LogWritter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileSink implements DataSink
{

    private OutputStream stream=null;
    
    private String dir;
    
    public FileSink(String dir)
    {
        try
        {
            this.dir = dir;
            // For example, dir "/data/x/a.zip" gives the temporary file "/data/x/a.zipdownload".
            File dir_file=new File(dir+"download");
            dir_file.getParentFile().mkdirs();
            dir_file.createNewFile();
            // Passing false truncates any partial file left by an earlier run.
            stream=new FileOutputStream(dir_file, false);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    
    @Override
    public void open()
    {
    }

    protected void onProgress(int length)
    {
        
    }
    
    @Override
    public void close(boolean success)
    {
        if(stream!=null)
        {
            try
            {
                stream.flush();
                stream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // A non-null stream means the file was opened. The rename runs only after the flush and
        // close above.
        if(success&&stream!=null)
        {
            new File(dir+"download").renameTo(new File(dir));
            onProgress(0);
            LogWritter.d("Download", "下载完成"+dir);
        }
        else
        {
            onProgress(0);
            LogWritter.d("Download", "下载失败"+dir);
        }
    }

    @Override
    public void write(byte[] data, int length) throws IOException
    {
        if(stream!=null)
        {
            stream.write(data, 0, length);
            onProgress(length);
        }
        else
        {
            // Callers see the failed open here rather than in the constructor, whose exceptions
            // were only printed.
            throw new IOException("Download file could not be opened: "+dir);
        }
    }

    @Override
    public HttpResponse getConfig()
    {
        return null;
    }

    @Override
    public Object getResult()
    {
        return getPath();
    }
    
    public String getPath()
    {
        return null;
    }

}
