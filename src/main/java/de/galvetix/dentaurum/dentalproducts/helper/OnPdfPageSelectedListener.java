package de.galvetix.dentaurum.dentalproducts.helper;

/**
 * Interface for monitoring the state of the pdf view
 */
public interface OnPdfPageSelectedListener{
    /**
     * Called with the number of the page that has just become selected.
     */
    public void onPageSelected(int page);
}
