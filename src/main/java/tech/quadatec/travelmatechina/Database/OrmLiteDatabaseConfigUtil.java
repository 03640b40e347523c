/*
 * Standalone program, run from the project root, that regenerates the ORMLite table config
 * resource for the app's model classes. main builds the target path under the working directory,
 * deletes any existing file, then passes the static class list to the inherited writeConfigFile,
 * which derives each table's configuration from the classes' annotations. The database helper's
 * constructor loads this raw resource, so its tables and this list must stay in step.
 */
package tech.quadatec.travelmatechina.Database;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import tech.quadatec.travelmatechina.Models.ApplicationSettings;
import tech.quadatec.travelmatechina.Models.City;
import tech.quadatec.travelmatechina.Models.Country;
import tech.quadatec.travelmatechina.Models.Document;
import tech.quadatec.travelmatechina.Models.DocumentsFolder;
import tech.quadatec.travelmatechina.Models.Event;
import tech.quadatec.travelmatechina.Models.Location;
import tech.quadatec.travelmatechina.Models.Media;
import tech.quadatec.travelmatechina.Models.Partner;
import tech.quadatec.travelmatechina.Models.Permission;
import tech.quadatec.travelmatechina.Models.Podcast;
import tech.quadatec.travelmatechina.Models.Promotion;
import tech.quadatec.travelmatechina.Models.Service;
import tech.quadatec.travelmatechina.Models.Shop;
import tech.quadatec.travelmatechina.Models.User;
import tech.quadatec.travelmatechina.Models.UserDownload;
import tech.quadatec.travelmatechina.Models.UserSettings;

/**
 * Configuration util for ormlite.
 * This config util writes the raw/ormlite_config.txt file for the model classes, replacing any existing one.
 */
public class OrmLiteDatabaseConfigUtil extends OrmLiteConfigUtil {

	/**
	 * Keep this list in step with the tables created in QuadaTecOpenDatabaseHelper, whose
	 * constructor loads the file written from it.
	 */
	private static final Class<?>[] classes = new Class[] {
			User.class,
			Country.class,
			City.class,
			Location.class,
			Podcast.class,
			UserDownload.class,
			UserSettings.class,
			Shop.class,
			Promotion.class,
			Partner.class,
			Service.class,
			Media.class,
			Event.class,
			ApplicationSettings.class,
			DocumentsFolder.class,
			Document.class,
			Permission.class
	};

	public static void main(String[] args) throws IOException, SQLException {
		// The path is relative to user.dir, so launching from another directory writes the file
		// elsewhere or fails when the parent folders are absent.
		String configPath = System.getProperty("user.dir") + "/app/src/main/res/raw/ormlite_config.txt";
		File configFile = new File(configPath);
		if (configFile.exists()) {
			configFile.delete();
			configFile = new File(configPath);
		}

		// Any exception from writing propagates out of main as IOException or SQLException.
		writeConfigFile(configFile, classes);
	}
}
