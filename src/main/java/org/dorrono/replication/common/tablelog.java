/*
 * Scans a PostgreSQL log for the first line containing a fixed timestamp, then copies every later
 * line to an output file of the same name, except lines mentioning AD_Sequence, ISTDETAIL or
 * AD_Issue. From the copied lines it collects the distinct table names of INSERT INTO and UPDATE
 * statements and prints their count and a comma-separated list.
 */
package org.dorrono.replication.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;

//Lists the tables touched by INSERT and UPDATE statements in a postgres log,
//starting after the first line that contains the given time
//adjust the input file and the time you want to check
public class tablelog 
{


	public static void main(String[] args)
	{
	
		String filename="postgresql-2009-07-21_093705.log";
			
		File myFile = new File("/postgres/data/pg_log/"+filename);
		  try {
			FileReader reader = new FileReader(myFile);

			BufferedReader in = new BufferedReader(reader);
			String line = null;
			File outFile = new File("/opt/Replication_TableUpadates/"+filename);
			FileWriter outWriter = new FileWriter(outFile,false);
			int i; 
			int j;
			ArrayList<String> list = new ArrayList<String>();
			while ((line = in.readLine()) != null) 
			{
				
				String time = "2009-07-21 10:29:48";
				if(line.indexOf(time)!=-1)
				{

					// This inner loop reads to the end of the file, so the outer loop ends right
					// after the first timestamp match.
					while((line = in.readLine()) != null)
					{
						if(line.indexOf("AD_Sequence")<0 && line.indexOf("ISTDETAIL")<0 && line.indexOf("AD_Issue")<0)
						{
							outWriter.write(line+"\n");
							i = line.indexOf("INTO");
							j = 0;
							if(i >0)
							{
								j = line.indexOf("(");
								// Skips "INTO " (five characters), and j-1 drops the space before
								// "(": in "INSERT INTO c_order (a)" the indexes become 12 and 19,
								// giving "c_order".
								i = i + 5;
								
							}else
							{
							    i = line.indexOf("UPDATE");
								if(i >0)
								{
								    j = line.indexOf("SET");
								    // Skips "UPDATE " (seven characters), and the name ends just
								    // before the space that precedes SET.
								    i = i + 7;

								}				
							}
							if(i>0&&j>0)
							{
								String tableName = line.substring(i,j-1);
								if(!list.contains(tableName))
								{
									list.add(tableName);
								}
							}	
						}
					}
				}
			}
			Iterator<String> itr = list.iterator();
   
			System.out.println(list.size());
			while(itr.hasNext())
			{
				System.out.print(itr.next()+", ");
			}
			outWriter.flush();
			outWriter.close();
			in.close();
		  }
		  catch (Exception e)
		  {
		    e.printStackTrace();
		  }
	}
}
