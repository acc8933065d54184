/*
 * Sets up process-wide services once, when the application starts, beginning with the app
 * Configuration. It then configures the shared ImageLoader singleton with disk caching, MD5-named
 * cache files, three low-priority loader threads and an AuthImageDownloader built with 15-second
 * timeouts, and it makes the PDF view fit pages centered. Activities such as the kiosk list call
 * ImageLoader.getInstance() and rely on it already being initialized here.
 */
package de.galvetix.dentaurum.dentalproducts.kiosk;

import android.app.Application;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.galvetix.dentaurum.dentalproducts.db.Configuration;
import de.galvetix.dentaurum.dentalproducts.util.AuthImageDownloader;
import de.galvetix.pdfview.PdfViewConfiguration;
import de.galvetix.pdfview.common.PageScaleType;

public class DentaurumApplication extends Application {
    /**
     * 15 * 1000 = 15000 milliseconds, passed as both AuthImageDownloader arguments.
     */
    private final static int TIME_OUT = 15 * 1000;

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs first, so Configuration.getInstance() is ready before any activity reads it.
        Configuration.init(this);

        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheOnDisc()
                .resetViewBeforeLoading()
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .memoryCacheSize(1500000)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .imageDownloader(new AuthImageDownloader(TIME_OUT, TIME_OUT))
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        ImageLoader.getInstance().init(config);


        PdfViewConfiguration.getInstance().setPageScaleType(PageScaleType.FIT_CENTER);
    }
}
