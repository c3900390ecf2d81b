/*
 * Opens a JDBC connection to a SQLite database file inside the plugin's data folder and reports
 * the outcome through a callback. connect must succeed before getConnection returns a non-null
 * value. disconnect checks isConnected first, so it only closes a connection that is open.
 */
package me.draderix.api.database.SQLite;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import me.draderix.api.database.DatabaseManager;
import me.draderix.api.database.IDatabase;
import me.draderix.api.database.enums.DatabaseStatus;
import me.draderix.api.database.interfaces.DatabaseConnectionCallback;
import me.draderix.utils.Utils;

public class SQLite extends IDatabase {
	private Connection connection;
	private final String fileName;
	public SQLite(String fileName) {
		this.fileName = fileName;
	}

	public Connection getConnection() {
		return connection;
	}
	public void connect(DatabaseConnectionCallback callback) {
		try {
			// The path is resolved against DatabaseManager's data folder, so a fileName of
			// "data.db" points to data.db inside that folder.
			File file = new File(DatabaseManager.getInstance().getDataFolder(), this.fileName);
			if (!file.exists()) {
				// mkdir creates only the data folder itself, so the driver has a directory to
				// create the file in. Its result is ignored, which means an existing folder causes
				// no error.
				File files = new File(DatabaseManager.getInstance().getDataFolder().getPath());
				//noinspection ResultOfMethodCallIgnored
				files.mkdir();
			}
			// If the SQLite driver class is absent, the ClassNotFoundException takes the failure
			// branch below.
			Class.forName("org.sqlite.JDBC");
			this.connection = DriverManager.getConnection("jdbc:sqlite:" + file);
			callback.execute(DatabaseStatus.Successfully, Utils.setColour("&2SQLite Successfully connected"));
		} catch (ClassNotFoundException | SQLException e) {
			// On failure the connection field keeps its earlier value, and the message goes both
			// to the callback and to the log.
			callback.execute(DatabaseStatus.Failure, e.getLocalizedMessage());
			DatabaseManager.getInstance().getLogger().warning(e.getLocalizedMessage());
		}
	}
	public boolean isConnected() {
		// This checks that a connect succeeded and that the connection has not been closed since.
		try {
			return this.connection != null && !this.connection.isClosed();
		} catch (SQLException e) {
			return false;
		}
	}
	public void disconnect() {
		if(isConnected()) {
			try {
				this.connection.close();
			} catch (SQLException e) {
				DatabaseManager.getInstance().getLogger().warning(e.getMessage());
			}
		}
	}
}
