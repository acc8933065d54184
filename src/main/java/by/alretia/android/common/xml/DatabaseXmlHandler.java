/*
 * Base class for XML handlers that write into an ORMLite database. parse gets the helper for the
 * application context and builds a TransactionManager on its connection source. It then hands the
 * stream to the subclass's parseInternal and releases the helper in a finally block, even if
 * parsing throws. Subclasses reach both objects through the getters. The helper getter returns
 * null before the first parse and after each one.
 */
package by.alretia.android.common.xml;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.misc.TransactionManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;

import org.xmlpull.v1.XmlPullParserException;

public abstract class DatabaseXmlHandler<T extends OrmLiteSqliteOpenHelper> implements XmlHandler {

	private final Class<T> openHelperClass;
	private final Context applicationContext;
	private T databaseHelper;
	private TransactionManager transactionManager;

	public DatabaseXmlHandler(Context context) {
		this.applicationContext = context.getApplicationContext();
		// The helper class is read from the type argument that the subclass passes to this class.
		// A concrete subclass must therefore extend DatabaseXmlHandler with a concrete helper
		// class directly, or one of these casts throws ClassCastException.
		this.openHelperClass = ((Class<T>) ((ParameterizedType) this.getClass()
				.getGenericSuperclass()).getActualTypeArguments()[0]);
	}

	@Override
	public final void parse(InputStream xmlStream) throws XmlPullParserException, IOException {
		databaseHelper = OpenHelperManager.getHelper(applicationContext, openHelperClass);
		transactionManager = new TransactionManager(databaseHelper.getConnectionSource());
		try {
			parseInternal(xmlStream);
		} finally {
			if (databaseHelper != null) {
				OpenHelperManager.releaseHelper();
			}
			// Cleared so that getDatabaseHelper no longer hands out a helper that has already been
			// released.
			databaseHelper = null;
		}
	}

	protected TransactionManager getTransactionManager() {
		return transactionManager;
	}

	protected T getDatabaseHelper() {
		return databaseHelper;
	}

	protected abstract void parseInternal(InputStream xmlStream) throws XmlPullParserException, IOException;
}
