/*
 * Reads the classpath resource "/config" and returns all of its lines joined with no separators;
 * getConfig only delegates to the private reader.
 */
package cn.obvolor.readfileinjar;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ReadFileInJar
{
	/**
	 * 读取 classpath 根目录下的 "/config" 文件
	 * 
		/config：就是文件config
		config ： 表示子目录下的config文件
	 */
	public String getConfig()throws IOException {
		return getResource();
	}
	
	/**
	 * 用于从jar内部读取文件，各行内容直接拼接，不保留换行
	 */
	private String getResource() throws IOException {
        // The leading slash resolves from the classpath root rather than this class's package, and
        // a missing resource returns null.
        InputStream is = this.getClass().getResourceAsStream("/config");
        if (is == null) {
            throw new FileNotFoundException("/config");
        }
        // Closing the reader also closes the stream; bytes are decoded with the platform default
        // charset.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
            String s = "";
            String tmps = "";      
            while ((tmps = br.readLine()) != null)    
            {
                // Lines "a" and "b" give "ab"; an empty file gives "".
                s = s + tmps;   
            }
            return s;
        }
    }
}
