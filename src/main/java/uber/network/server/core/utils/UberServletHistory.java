package uber.network.server.core.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import uber.prime.types.UberCollection;
import uber.prime.utils.CollectionUtil;

/**
 * The <code>Servlet</code> call history for a running server.
 */
public class UberServletHistory implements UberCollection {
    
    // +-----------------+
    // | Private Fields: |
    // +-----------------+
    
    /**
     * The history of the <code>Servlet</code>'s called by the running server.
     * The first element is the oldest, the last element is the newest.
     */
    private final List<UberHttpServletHistoryRecord> servletHistory;
    
    /**
     * The maximum number of servlet call records in the {@link #servletHistory}... 0 means unlimited.
     */
    private final int servletHistoryMaxSize;
    
    // +--------------+
    // | Constructors |
    // +--------------+
    
    /**
     * Instantiates a <code>UberServletHistory</code> object.
     * 
     * @param servletHistoryMaxSize the maximum number of servlet call records in the {@link #servletHistory}... 0 means unlimited
     */
    public UberServletHistory( final int servletHistoryMaxSize ) {
        this.servletHistoryMaxSize = servletHistoryMaxSize;
        // The limit also serves as the initial capacity; with 0 the list starts empty and grows
        // without bound.
        this.servletHistory = CollectionUtil.newArrayList( "Servlet History", this.servletHistoryMaxSize );
    }

    // +---------------------+
    // | Public Admin Methods|
    // +---------------------+

    /**
     * Add a servlet history record for a newly called servlet, dropping the oldest
     * records when the maximum size is reached.
     * 
     * @param request the request of the called servlet
     * @return the new history record
     */
    public synchronized UberHttpServletHistoryRecord add( final HttpServletRequest request ) {
        // A loop rather than a single removal keeps the size below the limit even if the list were
        // ever larger; with a limit of 3 and 3 records, the oldest is dropped before the fourth is
        // added.
        if (this.servletHistoryMaxSize > 0) {
            while (this.servletHistory.size() >= this.servletHistoryMaxSize)
                this.servletHistory.remove( 0 );
        }
        final UberHttpServletHistoryRecord record = new UberHttpServletHistoryRecord( request );
        this.servletHistory.add( record );
        return record;
    }
    
    /**
     * Gets a copy of the servlet history.
     * 
     * @return the servlet history records, oldest first
     */
    public synchronized Collection<UberHttpServletHistoryRecord> getServletHistory() {
        // A copy is returned so callers can iterate without holding this object's lock while add
        // keeps changing the list.
        return new ArrayList<>( this.servletHistory );
    }
    
    /**
     * Gets the number of records in the history.
     * 
     * @return the number of records
     */
    public int getSize() {
        // This read is not synchronized, unlike add, so the count may be stale while another
        // thread is adding.
        return this.servletHistory.size();
    }
    
    /**
     * Tells whether the history has no records.
     * 
     * @return <code>true</code> if the history is empty
     */
    public boolean isEmpty() {
        return this.servletHistory.isEmpty();
    }
}
