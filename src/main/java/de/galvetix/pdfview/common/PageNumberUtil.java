package de.galvetix.pdfview.common;

/**
 * Util for convert page numbers in single representation
 * to double representation.
 * For example: single page numbers 0, 1, 2, 3 => double page numbers 0, 1, 1, 2
 */
public final class PageNumberUtil  {

    private PageNumberUtil(){

    }

    /**
     * Convert single page number to double page number
     */
    public static int toDoublePageNumber(int singlePageNumber){
        // Integer division pairs pages (1,2), (3,4) and so on. Page 0 stays alone, so 0→0, 1→1,
        // 2→1, 3→2.
        return (singlePageNumber+1)/2;
    }


    /**
     * Convert double page number to single page number
     */
    public static int toSinglePageNumber(int doublePageNumber){
        return toSinglePageNumber(doublePageNumber, false);
    }

    /**
     * Convert double page number to single page number (the left page of the double page).
     * @param acceptNegativePageNumber if true then double page 0 gives single page -1, otherwise 0
     */
    public static int toSinglePageNumber(int doublePageNumber, boolean acceptNegativePageNumber){
        // Double page 1 gives single page 1 and double page 2 gives 3. Double page 0 gives -1, a
        // blank left slot before the first page.
        int result = doublePageNumber*2-1;
        if (!acceptNegativePageNumber && result<0){
            result = 0;
        }
        return result;
    }

    public static int toDoublePageCount(int pageCount){
        // For 4 pages this is 1+1+1=3, for 5 pages 2+1+0=3 and for 1 page 0+1+0=1. An empty
        // document gives 0.
        return (pageCount-1)/2+1+(pageCount-1)%2;
    }
}
