package com.teltavel.sdk.framework.interfaces;

import com.teltavel.sdk.common.FileHandler;
import com.teltavel.sdk.common.StringMap;
import com.teltavel.sdk.configurator.Configurator;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This class will load and store the response reason code from the text file specified in the property file.
 * key = return code &amp; value = return description
 */
public class ResponseReasonCode extends StringMap
{
	/**
	 * To avoid compiler warnings. Do not remove this
	 */
	static final long serialVersionUID = 5;
	
	/**
	 * @throws Exception If Configurator is not initialized or file has some error
	 */
	public ResponseReasonCode() throws Exception
	{
		// The no-argument form depends on the global Configurator for the file location. Without
		// an initialized Configurator it fails at once, and no lookup is attempted.
		if (!Configurator.isInitialized())
			throw new Exception("Initialise Spectrum SDK first or initialize ResponseReasonCode object using the path to ResponseReasonCode.txt file");
		loadTable(Configurator.getInstance().ReasonCodeFileLocation());
	}

	public ResponseReasonCode(String fileName) throws Exception
	{
		loadTable(fileName);
	}

	private void loadTable(String fileName) throws Exception
	{
		try
		{
			// A null result means the name could not be resolved. It is reported as an invalid
			// source file.
			String name = FileHandler.getFilePath(this, fileName, null);
			if (name == null)
				throw new Exception("Invalid ResponseReasonCode source file");
			// A stream from FileHandler is read first. Without one, the resolved name is opened as
			// a plain file path.
			InputStream in = FileHandler.getFileAsInputStream(this, name);
			BufferedReader reader = null;
			if (in != null ) 
			{
				InputStreamReader instm = new InputStreamReader(in);
				reader = new BufferedReader(instm);
			}
			else
			{
				reader = new BufferedReader(new FileReader(name));
			}
			String line = null;
			while ((line = reader.readLine()) != null) 
			{
				// The text before the first ':' is the key, and the rest joins the remaining parts
				// with the colons dropped. For example "05:Do not: honor" stores "Do not honor"
				// under "05". Lines without ':', or with nothing after it, are skipped.
				String data[] = line.split(":");
				if (data.length < 2)
					continue;
				String val = "";
				for (int i=1;i<data.length;i++)
					val = val + data[i];
				put(data[0],val);
			}
			reader.close();
			// A file that yields no entries is rejected, so a constructed table is never empty.
			if (size() <= 0)
				throw new Exception("ResponseReasonCode table is empty");
		}
		catch (Exception e)
		{
			throw e;
		}
	}
		
}
