package tech.quadatec.travelmatechina.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Repositories.CountryRepository;
import tech.quadatec.travelmatechina.Utils.Application.MainApplication;
import tech.quadatec.travelmatechina.Utils.Debugging.Logger;

/**
 * Opens the "quadatec" SQLite database and hands out one cached DAO per model. Adding a model
 * means touching the config util list, onCreate, a new onUpgrade step, truncateTable, a getter and
 * close().
 */
public class QuadaTecOpenDatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "quadatec";
	/**
	 * Raising this makes existing installs run onUpgrade with their old number, so add a matching
	 * "oldVersion < N" block there. Fresh installs only run onCreate, which must already produce
	 * the full current schema.
	 */
	private static final int DATABASE_VERSION = 6;

	//The data access object used to interact with User object in the database.
	private Dao<User, Long> userDao;

	//The data access object used to interact with Country object in the database.
	private Dao<Country, Long> countriesDao;

	//The data access object used to interact with the City model in the database
	private Dao<City, Long> citiesDao;

	//The data access object used to interact with the Location model in the database
	private Dao<Location, Long> locationsDao;

	//The data access object used to interact with the Podcast model in the database
	private Dao<Podcast, Long> podcastsDao;

	//The data access object used to interact with the UserDownload model in the database
	private Dao<UserDownload, Long> userDownloadDao;

	//The data access object used to interact with the UserSettings model in the database
	private Dao<UserSettings, Long> userSettingsDao;

	//The data access object used to interact with the Shop model in the database
	private Dao<Shop, Long> shopDao;

	//The data access object used to interact with the Promotion model in the database
	private Dao<Promotion, Long> promotionDao;

	//The data access object used to interact with the Partner model in the database
	private Dao<Partner, Long> partnerDao;

	//The data access object used to interact with the Service model in the database
	private Dao<Service, Long> serviceDao;

	//The data access object used to interact with the Media model in the database
	private Dao<Media, Long> mediaDao;

	//The data access object used to interact with the Event model in the database
	private Dao<Event, Long> eventDao;

	//The data access object used to interact with the ApplicationSettings model in the database
	private Dao<ApplicationSettings, Long> applicationSettingsDao;

	//The data access object used to interact with the DocumentsFolder model in the database
	private Dao<DocumentsFolder, Long> documentsFolderDao;

	//The data access object used to interact with the Document model in the database
	private Dao<Document, Long> documentDao;

	//The data access object used to interact with the Permission model in the database
	private Dao<Permission, Long> permissionDao;

	public QuadaTecOpenDatabaseHelper(Context context) {
		// Table configs come from the generated res/raw/ormlite_config file rather than from
		// annotation scanning, so regenerate it with OrmLiteDatabaseConfigUtil whenever a model
		// changes.
		super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {

		//Create the database tables
		try {
			// Tables are built straight from the current models, so every column added by an ALTER
			// in onUpgrade must also exist as a model field. Country has to exist before
			// importCountries inserts into it.
			TableUtils.createTable(connectionSource, User.class);
			TableUtils.createTable(connectionSource, Country.class);
			TableUtils.createTable(connectionSource, City.class);
			TableUtils.createTable(connectionSource, Location.class);
			TableUtils.createTable(connectionSource, Podcast.class);
			TableUtils.createTable(connectionSource, UserDownload.class);
			TableUtils.createTable(connectionSource, UserSettings.class);
			TableUtils.createTable(connectionSource, Shop.class);
			TableUtils.createTable(connectionSource, Promotion.class);
			TableUtils.createTable(connectionSource, Partner.class);
			TableUtils.createTable(connectionSource, Service.class);
			TableUtils.createTable(connectionSource, Media.class);
			TableUtils.createTable(connectionSource, Event.class);
			TableUtils.createTable(connectionSource, ApplicationSettings.class);
			TableUtils.createTable(connectionSource, DocumentsFolder.class);
			TableUtils.createTable(connectionSource, Document.class);
			TableUtils.createTable(connectionSource, Permission.class);

			//insert hard coded countries
			importCountries();
		} catch (SQLException e) {
			// The error is thrown on as a failed open, which the repositories get as an
			// SQLException: the creation is rolled back and no version is recorded, so the next
			// open runs this method again.
			Logger.debug("QuadaTecOpenDatabaseHelper: CRITICAL - " +
					"onCreate() unable to create database tables.");
			e.printStackTrace();
			throw new android.database.SQLException("onCreate() unable to create database tables.", e);
		}
	}

	@Override
	public void onUpgrade (SQLiteDatabase db, ConnectionSource cs, int oldVersion, int newVersion) {

		// Steps are cumulative and run in ascending order: a database at version 3 runs the <4, <5
		// and <6 blocks. Each step catches its own error, so a failed step is logged and later
		// steps still run.
		if (oldVersion < 2) {
			try {
				// executeRaw runs any statement on the shared connection, so the services DAO also
				// serves to alter promotions. Existing rows get a NULL telephone because no
				// default is given.
				Dao serviceDao = getServiceDao();
				serviceDao.executeRaw("ALTER TABLE `services` ADD COLUMN telephone VARCHAR;");
				serviceDao.executeRaw("ALTER TABLE `promotions` ADD COLUMN telephone VARCHAR;");
			} catch (SQLException e) {
				Logger.debug("MyWoWoOpenDatabaseHelper: CRITICAL - " +
						"onUpgrade() unable to alter services and promotions tables.");
				e.printStackTrace();
			}
		}

		if (oldVersion < 3) {
			try {
				// DEFAULT 0 gives every existing city is_free = 0.
				TableUtils.createTable(cs, ApplicationSettings.class);
				Dao citiesDao = getCitiesDao();
				citiesDao.executeRaw("ALTER TABLE `cities` ADD COLUMN is_free INTEGER DEFAULT 0;");
			} catch (SQLException e) {
				Logger.debug("MyWoWoOpenDatabaseHelper: CRITICAL - " +
						"onUpgrade() unable to create database table for application_settings.");
				e.printStackTrace();
			}
		}

		if (oldVersion < 4) {
			try {
				Dao mediaDao = getMediaDao();
				// The DEFAULT clause gives existing rows in all five tables an image_width and
				// image_height of 0. If one ALTER fails, the rest of this block is skipped.
				mediaDao.executeRaw("ALTER TABLE `media` ADD COLUMN image_width INTEGER DEFAULT 0;");
				mediaDao.executeRaw("ALTER TABLE `media` ADD COLUMN image_height INTEGER DEFAULT 0;");

				Dao partnersDao = getPartnerDao();
				partnersDao.executeRaw("ALTER TABLE `partners` ADD COLUMN image_width INTEGER DEFAULT 0;");
				partnersDao.executeRaw("ALTER TABLE `partners` ADD COLUMN image_height INTEGER DEFAULT 0;");

				Dao promotionsDao = getPromotionDao();
				promotionsDao.executeRaw("ALTER TABLE `promotions` ADD COLUMN image_width INTEGER DEFAULT 0;");
				promotionsDao.executeRaw("ALTER TABLE `promotions` ADD COLUMN image_height INTEGER DEFAULT 0;");

				Dao servicesDao = getServiceDao();
				servicesDao.executeRaw("ALTER TABLE `services` ADD COLUMN image_width INTEGER DEFAULT 0;");
				servicesDao.executeRaw("ALTER TABLE `services` ADD COLUMN image_height INTEGER DEFAULT 0;");

				Dao eventsDao = getEventDao();
				eventsDao.executeRaw("ALTER TABLE `events` ADD COLUMN image_width INTEGER DEFAULT 0;");
				eventsDao.executeRaw("ALTER TABLE `events` ADD COLUMN image_height INTEGER DEFAULT 0;");
			} catch (SQLException e) {
				Logger.debug("MyWoWoOpenDatabaseHelper: CRITICAL - " +
						"onUpgrade() unable to alter media, partners, promotions, services and events tables.");
				e.printStackTrace();
			}
		}

		if (oldVersion < 5) {
			try {
				// DocumentsFolder is created before Document. If the first fails, the second is
				// not attempted.
				TableUtils.createTable(cs, DocumentsFolder.class);
				TableUtils.createTable(cs, Document.class);
			} catch (SQLException e) {
				Logger.debug("MyWoWoOpenDatabaseHelper: CRITICAL - " +
						"onUpgrade() unable to create database tables for documents_folders and documents.");
				e.printStackTrace();
			}
		}

		if (oldVersion < 6) {
			try {
				TableUtils.createTable(cs, Permission.class);
			} catch (SQLException e) {
				Logger.debug("MyWoWoOpenDatabaseHelper: CRITICAL - " +
						"onUpgrade() unable to create database table for permissions.");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes all rows of the table named by tableName but keeps the table itself. Keys are the
	 * literal strings below, and any other name does nothing. Throws if clearing fails.
	 */
	public void truncateTable(String tableName) throws SQLException {
		switch (tableName) {
			case "country":
				TableUtils.clearTable(connectionSource, Country.class);
				break;
			case "city":
				TableUtils.clearTable(connectionSource, City.class);
				break;
			case "location":
				TableUtils.clearTable(connectionSource, Location.class);
				break;
			case "podcast":
				TableUtils.clearTable(connectionSource, Podcast.class);
				break;
			case "podcast_user":
				TableUtils.clearTable(connectionSource, UserDownload.class);
				break;
			case "user_settings":
				TableUtils.clearTable(connectionSource, UserSettings.class);
				break;
			case "shops":
				TableUtils.clearTable(connectionSource, Shop.class);
				break;
			case "promotions":
				TableUtils.clearTable(connectionSource, Promotion.class);
				break;
			case "partners":
				TableUtils.clearTable(connectionSource, Partner.class);
				break;
			case "services":
				TableUtils.clearTable(connectionSource, Service.class);
				break;
			case "media":
				TableUtils.clearTable(connectionSource, Media.class);
				break;
			case "events":
				TableUtils.clearTable(connectionSource, Event.class);
				break;
			case "application_settings":
				TableUtils.clearTable(connectionSource, ApplicationSettings.class);
				break;
			case "documents_folders":
				TableUtils.clearTable(connectionSource, DocumentsFolder.class);
				break;
			case "documents":
				TableUtils.clearTable(connectionSource, Document.class);
				break;
			case "permissions":
				TableUtils.clearTable(connectionSource, Permission.class);
				break;
		}
	}

	/**
	 * Seeds the countries table from seven raw JSON arrays, one per language. Only entries with
	 * isActive == 1 are inserted, each tagged with its language code, so one country can appear up
	 * to seven times. Any failure, including a parse error or a missing resource, is rethrown as a
	 * bare SQLException.
	 */
	private void importCountries() throws SQLException {
		try {
			//Italian
			InputStream italianStream = MainApplication.getContext().getResources().openRawResource(R.raw.country_it);
			BufferedReader italianReader = new BufferedReader(new InputStreamReader(italianStream));
			Gson gson = new Gson();
			// An empty resource makes Gson return null, and the loop then throws. That ends as the
			// SQLException below.
			Country[] italianCountries = gson.fromJson(italianReader, Country[].class);
			CountryRepository countryRepository = new CountryRepository();
			for (Country country : italianCountries) {
				// isActive is an int flag, and any value other than 1 skips the entry.
				if (country.getIsActive() == 1) {
					country.setLang("it");
					countryRepository.createCountry(country);
				}
			}

			//German
			InputStream germanStream = MainApplication.getContext().getResources().openRawResource(R.raw.country_de);
			BufferedReader germanReader = new BufferedReader(new InputStreamReader(germanStream));
			Country[] germanCountries = gson.fromJson(germanReader, Country[].class);
			for (Country country : germanCountries) {
				if (country.getIsActive() == 1) {
					country.setLang("de");
					countryRepository.createCountry(country);
				}
			}

			//English
			InputStream englishStream = MainApplication.getContext().getResources().openRawResource(R.raw.country_en);
			BufferedReader englishReader = new BufferedReader(new InputStreamReader(englishStream));
			Country[] englishCountries = gson.fromJson(englishReader, Country[].class);
			for (Country country : englishCountries) {
				if (country.getIsActive() == 1) {
					country.setLang("en");
					countryRepository.createCountry(country);
				}
			}

			//Spanish
			InputStream spanishStream = MainApplication.getContext().getResources().openRawResource(R.raw.country_es);
			BufferedReader spanishReader = new BufferedReader(new InputStreamReader(spanishStream));
			Country[] spanishCountries = gson.fromJson(spanishReader, Country[].class);
			for (Country country : spanishCountries) {
				if (country.getIsActive() == 1) {
					country.setLang("es");
					countryRepository.createCountry(country);
				}
			}

			//French
			InputStream frenchStream = MainApplication.getContext().getResources().openRawResource(R.raw.country_fr);
			BufferedReader frenchReader = new BufferedReader(new InputStreamReader(frenchStream));
			Country[] frenchCountries = gson.fromJson(frenchReader, Country[].class);
			for (Country country : frenchCountries) {
				if (country.getIsActive() == 1) {
					country.setLang("fr");
					countryRepository.createCountry(country);
				}
			}

            //Russian
            InputStream russianStream = MainApplication.getContext().getResources().openRawResource(R.raw.country_ru);
            BufferedReader russianReader = new BufferedReader(new InputStreamReader(russianStream));
            Country[] russianCountries = gson.fromJson(russianReader, Country[].class);
            for (Country country : russianCountries) {
                if (country.getIsActive() == 1) {
                    country.setLang("ru");
                    countryRepository.createCountry(country);
                }
            }

            //Chinese
            InputStream chineseStream = MainApplication.getContext().getResources().openRawResource(R.raw.country_zh);
            BufferedReader chineseReader = new BufferedReader(new InputStreamReader(chineseStream));
            Country[] chineseCountries = gson.fromJson(chineseReader, Country[].class);
            for (Country country : chineseCountries) {
                if (country.getIsActive() == 1) {
                    country.setLang("zh");
                    countryRepository.createCountry(country);
                }
            }
		} catch (Exception e) {
			throw new SQLException();
		}
	}


	/**
	 * Each getter creates its DAO on first use and caches it in a field. close() clears the
	 * fields, so a getter called after close fetches a fresh DAO.
	 */
	public Dao<User, Long> getUserDao() throws SQLException {
		if (userDao == null) {
			userDao = getDao(User.class);
		}
		return userDao;
	}

	public Dao<Country, Long> getCountriesDao() throws SQLException {
		if (countriesDao == null) {
			countriesDao = getDao(Country.class);
		}
		return countriesDao;
	}

	public Dao<City, Long> getCitiesDao() throws SQLException {
		if (citiesDao == null) {
			citiesDao = getDao(City.class);
		}
		return citiesDao;
	}

	public Dao<Location, Long> getLocationsDao() throws SQLException {
		if (locationsDao == null) {
			locationsDao = getDao(Location.class);
		}
		return locationsDao;
	}

	public Dao<Podcast, Long> getPodcastsDao() throws SQLException {
		if (podcastsDao == null) {
			podcastsDao = getDao(Podcast.class);
		}
		return podcastsDao;
	}

	public Dao<UserDownload, Long> getUserDownloadDao() throws SQLException {
		if (userDownloadDao == null) {
			userDownloadDao = getDao(UserDownload.class);
		}
		return userDownloadDao;
	}

	public Dao<UserSettings, Long> getUserSettingsDao() throws SQLException {
		if (userSettingsDao == null) {
			userSettingsDao = getDao(UserSettings.class);
		}
		return userSettingsDao;
	}

	public Dao<Shop, Long> getShopDao() throws SQLException {
		if (shopDao == null) {
			shopDao = getDao(Shop.class);
		}
		return shopDao;
	}

	public Dao<Promotion, Long> getPromotionDao() throws SQLException {
		if (promotionDao == null) {
			promotionDao = getDao(Promotion.class);
		}
		return promotionDao;
	}

	public Dao<Partner, Long> getPartnerDao() throws SQLException {
		if (partnerDao == null) {
			partnerDao = getDao(Partner.class);
		}
		return partnerDao;
	}

	public Dao<Service, Long> getServiceDao() throws SQLException {
		if (serviceDao == null) {
			serviceDao = getDao(Service.class);
		}
		return serviceDao;
	}

	public Dao<Media, Long> getMediaDao() throws SQLException {
		if (mediaDao == null) {
			mediaDao = getDao(Media.class);
		}
		return mediaDao;
	}

	public Dao<Event, Long> getEventDao() throws SQLException {
		if (eventDao == null) {
			eventDao = getDao(Event.class);
		}
		return eventDao;
	}

	public Dao<ApplicationSettings, Long> getApplicationSettingsDao() throws SQLException {
		if (applicationSettingsDao == null) {
			applicationSettingsDao = getDao(ApplicationSettings.class);
		}
		return applicationSettingsDao;
	}

	public Dao<DocumentsFolder, Long> getDocumentsFolderDao() throws SQLException {
		if (documentsFolderDao == null) {
			documentsFolderDao = getDao(DocumentsFolder.class);
		}
		return documentsFolderDao;
	}

	public Dao<Document, Long> getDocumentDao() throws SQLException {
		if (documentDao == null) {
			documentDao = getDao(Document.class);
		}
		return documentDao;
	}

	public Dao<Permission, Long> getPermissionDao() throws SQLException {
		if (permissionDao == null) {
			permissionDao = getDao(Permission.class);
		}
		return permissionDao;
	}

	/**
	 * Close the database connections and clear any cached DAOs.
	 */
	@Override
	public void close() {
		// Cached DAOs are dropped before the connection closes so that none is reused against a
		// closed connection.
		userDao = null;
		countriesDao = null;
		citiesDao = null;
		locationsDao = null;
		podcastsDao = null;
		userDownloadDao = null;
		userSettingsDao = null;
		shopDao = null;
		promotionDao = null;
		partnerDao = null;
		serviceDao = null;
		mediaDao = null;
		eventDao = null;
		applicationSettingsDao = null;
		documentsFolderDao = null;
		documentDao = null;
		permissionDao = null;
		super.close();
	}
}
