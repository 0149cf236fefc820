package com.zalnelia.utils;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

// Класс для получения путей к устройствам хранения данных
// Получает пути через файл /proc/mounts, а если его прочитать не удалось - только путь к основному хранилищу
public class StorageUtils
{
	// Возвращает массив всех устройств для хранения данных
	public static File[] getAllStorageLocations()
	{
		String[] locations = getAllPathStorageLocations();
		File[] files = new File[locations.length];
		for(int i = 0; i < locations.length; i++)
			files[i] = new File(locations[i]);

		return files;
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Возвращает пути всех устройств для хранения данных
	public static String[] getAllPathStorageLocations()
	{
		final List< String > allLocations = new ArrayList< String >(8);

		BufferedReader reader = null;
		try
		{
			// /proc/mounts is read as UTF-8 text, one mount per line, with the mount point as the
			// second space-separated field.
			reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/mounts"), Charset.forName("UTF-8")));

			String line;
			while((line = reader.readLine()) != null)
			{
				// Проверка строки
				if((line.contains("vfat") || line.contains("/mnt") || line.contains("fuse")))
				{
					StringTokenizer tokens = new StringTokenizer(line, " ");
					tokens.nextToken();
					String mountPoint = tokens.nextToken();

					// Установлена карта памяти или съемный флеш-накопитель
					if(line.contains("/dev/block/vold") || line.contains("/mnt/media_rw"))
					{
						// Secure, asec, obb, device-mapper and tmpfs mounts are excluded even when
						// they come from vold.
						if(!line.contains("/mnt/secure") && !line.contains("/mnt/asec") &&
						   !line.contains("/mnt/obb") && !line.contains("/dev/mapper") &&
						   !line.contains("tmpfs"))
						{
							// Only mount points that exist on disk are returned.
							if((new File(mountPoint)).exists())
							{
								allLocations.add(mountPoint);
							}
						}
					}
				}
			}
		}
		catch (IOException ex)
		{
			// Ошибка чтения игнорируется, используются найденные пути
		}
		finally
		{
			try
			{
				if (reader != null)
					reader.close();
			}
			catch(IOException ex)
			{
				// Ошибка закрытия игнорируется
			}
		}

		// Основное хранилище
		String storageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
		// The primary storage path is always present in the result and is never added twice; if
		// reading the file fails, it may be the only entry.
		if(!allLocations.contains(storageDirectory))
			allLocations.add(storageDirectory);

		// Возврат результата
		String[] stringArrayAllLocations = new String[allLocations.size()];
		return allLocations.toArray(stringArrayAllLocations);
	}
}
