package sun.server.http;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.servlet.ServletConfig;
import java.servlet.ServletException;
import java.servlet.ServletOutputStream;
import java.servlet.http.HttpServlet;
import java.servlet.http.HttpServletRequest;
import java.servlet.http.HttpServletResponse;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import sun.server.ServerProcess;
import sun.server.Service;
import sun.server.ServiceConfiguration;
import sun.server.util.DBDataEncoder;
import sun.server.util.DBDataSimpleEncoder;

import sunw.server.util.ExProperties;
import sunw.server.util.awt.CustomUtil;

/**
 * Plain-text servlet that answers the "update", "count" and "hotpage" actions for one HTTP
 * service's access log. Per-day counts stay in knownEntries between requests, so an instance
 * follows one log at a time.
 */
public class LogAnalyzerServlet extends HttpServlet {
    
    // Month Mappings
    static Hashtable months = new Hashtable();
    static {
        // One table holds two mappings: month abbreviation to month number, and month number to
        // day count. The keys cannot clash because one set is letters and the other digits.
        // February is always 28.
        months.put("Jan","1");
        months.put("Feb","2");
        months.put("Mar","3");
        months.put("Apr","4");
        months.put("May","5");
        months.put("Jun","6");
        months.put("Jul","7");
        months.put("Aug","8");
        months.put("Sep","9");
        months.put("Oct","10");
        months.put("Nov","11");
        months.put("Dec","12");
        months.put("1","31");
        months.put("2","28");
        months.put("3","31");
        months.put("4","30");
        months.put("5","31");
        months.put("6","30");
        months.put("7","31");
        months.put("8","31");
        months.put("9","30");
        months.put("10","31");
        months.put("11","30");
        months.put("12","31");
    };
    
    ServletConfig conf;
    String logfile;
    String serviceName;
    RandomAccessFile access_log;
    Vector entries;
    CountList counts; 
    // Last entry in an array of entries
    int entryPosition;
    /**
     * Log length sampled before reading; it is handed back to the client as the next offset.
     */
    long newlength;
    private static final boolean debugging = false;
    // Add a Hashtable which will be used to hold the number of entries
    // by day, by week and by month.
    Hashtable knownEntries;
        
    public void init(ServletConfig conf) throws ServletException{
        super.init(conf);
        this.conf = conf;
        entries = new Vector();
        counts = new CountList();
        entryPosition = 0;
        // initialize the Hashtable
        knownEntries = new Hashtable();
    }
    
    
    /** returns the result in ServletOutputStream **/
    public void service(HttpServletRequest req,
                        HttpServletResponse resp) 
        throws ServletException, IOException {
        
        ExProperties result = null;
        
        try {
            // print ok status
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setContentType("text/plain");
            // obtain and execute goal
            String action = req.getParameter("action");
            
            // obtain the service name;
            String serviceName = req.getParameter("service");
            
	    // A missing action parameter throws here; the catch below reports it as errorMessage. An
	    // unknown action leaves result null, so the reply is empty.
	    if (action.equals("update")) {
                // obtain the length of the log
                String length = req.getParameter("offset");
                // first time, the length would be 0
                result = updateEntries(serviceName, Long.parseLong(length));
            } else if (action.equals("count")) {
		String statisticsPatterns = req.getParameter("patterns");
                String positions = req.getParameter("field");
                // added the type of what to count (what it is to count by)
                String countBy = req.getParameter("type");
		// If the knownEntries hasn't been initialized yet
		// then do it.
		if (knownEntries.size() == 0) {
		    // The first count request loads the whole log from offset 0, so there is something to
		    // count.
		    updateEntries(serviceName, 0);
		}
		
                // patterns is comma-separated; each one gets its own key in the merged result, so
                // a repeated pattern yields one key.
                String[] patterns = CustomUtil.stringToArray(statisticsPatterns, ",");
		
                // patterns not available for evaluation
                if (patterns != null) {
                    result = new ExProperties();
                    for (int i = 0; i < patterns.length; i++) {
                      result.merge(countEntries(patterns[i], 
						positions, 
						countBy));
                    }
                }
            } else if (action.equals("hotpage")) {
                // call hot pages
                result = getHotPages();
            }
        } catch (Exception e) {
            // something is amuck, handling of error here
            System.err.println("LogAnalyzerServlet: Cannot service request.");
            e.printStackTrace();
            result = new ExProperties();
            result.put("errorMessage", e.toString());
        } finally {
            // Runs on success and failure alike, so the client always gets a reply, including the
            // error text set in the catch.
            returnResult(resp.getOutputStream(), result);
        }
    }

    /**
     * Seeds one day's counters. Only these keys are ever counted: the last three characters of a
     * host name and the two-digit hours 00 to 23. matchHosts and matchHours ignore anything else.
     */
    private void mapEntry(Hashtable aHashtable) {
        aHashtable.put("edu", new Integer(0));
        aHashtable.put("com", new Integer(0));
        aHashtable.put("gov", new Integer(0));
        aHashtable.put("net", new Integer(0));
        aHashtable.put("00", new Integer(0));
        aHashtable.put("01", new Integer(0));
        aHashtable.put("02", new Integer(0));
        aHashtable.put("03", new Integer(0));
        aHashtable.put("04", new Integer(0));
        aHashtable.put("05", new Integer(0));
        aHashtable.put("06", new Integer(0));
        aHashtable.put("07", new Integer(0));
        aHashtable.put("08", new Integer(0));
        aHashtable.put("09", new Integer(0));
        aHashtable.put("10", new Integer(0));
        aHashtable.put("11", new Integer(0));
        aHashtable.put("12", new Integer(0));
        aHashtable.put("13", new Integer(0));
        aHashtable.put("14", new Integer(0));
        aHashtable.put("15", new Integer(0));
        aHashtable.put("16", new Integer(0));
        aHashtable.put("17", new Integer(0));
        aHashtable.put("18", new Integer(0));
        aHashtable.put("19", new Integer(0));
        aHashtable.put("20", new Integer(0));
        aHashtable.put("21", new Integer(0));
        aHashtable.put("22", new Integer(0));
        aHashtable.put("23", new Integer(0));
    }

    
    /**
     * Reads the log from byte offset length to the end and adds to the per-day counters. Returns
     * the offset for the next call, null for an empty log, or an errorMessage. Offset 0 drops all
     * earlier counts first.
     */
    public synchronized ExProperties updateEntries(String serviceName, long length) 
        throws IOException {
     
        // get it only if the same service is being queried again.
        if (this.serviceName == null || 
            !this.serviceName.equals(serviceName) ) {
            // The log file is resolved again only when the service name changes; a service that is
            // not an HttpService leaves logfile as it was.
            this.serviceName = serviceName;
            // Check if the service has a the access_log facility running
            Service service = ServerProcess.getService(serviceName);
            if (service instanceof HttpService) {
                ServiceConfiguration sc = 
                    ((HttpService)service).getConfiguration();
                String destination = sc.getProperty("log.access.destination");
                String filename = sc.getProperty("log.access."+destination+
                                                 ".filename");
                if (filename == null) {
                    // not supported.
                    throw new IOException("Service "+serviceName+
                                          " is not logging access"+
                                          " information to a file");
                } else {
                    logfile = ((HttpService)service)
                        .getRealPath(filename, 
                                     service.getServiceRoot());
                }
            }
        }
        
        try {
            // Opened anew on every call and closed on every return path below.
            access_log = new RandomAccessFile(this.logfile, "r");
        } catch (IOException io) {
            ExProperties result = new ExProperties();
            result.put("errorMessage",
                       "Cannot open access log: "+io.getMessage());
            return result;
        }
        
        // Nothing to parse; returnResult sends an empty reply for null.
        if ( access_log.length() == 0 ) {
            access_log.close();
            return null;
        } else if ( length == 0 ) {
            // reading from the start: flush the known entries.
            knownEntries.clear();
            entries.removeAllElements();
            counts = new CountList();
        }
        
        // gets the current length
        newlength = access_log.length();
        debug("Offset "+length+", length "+newlength);
        
        try {
            // begins to read from the defined offset
            access_log.seek(length);
            String cookie = "";
            // A line too short for the fixed offsets throws a runtime exception that is not caught
            // here. It ends the request, but finally still closes the file.
            for(String s = access_log.readLine(); s != null; s= access_log.readLine()) {
                // parse the date of the log:
                int i0 = s.indexOf('[');
                // Fixed offsets from '[' in "[DD/Mon/YYYY-HH": day at +1, month name at +4, last
                // two year digits at +10, hour at +13. The key is day + month number + two-digit
                // year, e.g. "05", "Mar" and a year ending in 97 give "05397".
                String aDay = s.substring(i0+1,i0+3);
                // Pattern is defined in access_log:
                //   host listeningOn "[" DAY "/" MONTH "/" YEAR "-" time "]" ....
                // find the DAY 
                // substitue the month with a number from months.
                String aMonth = (String)months.get(s.substring(i0+4,i0+7));
                String aYear = s.substring(i0+10,i0+12);
                // obtain the current key :
                String currentKey = aDay + aMonth + aYear;
                
                // obtain the key from the Hashtable, if it doesn't exist creates one.
                Hashtable hashDate = (Hashtable)knownEntries.get(String.valueOf(currentKey));
                if ( hashDate == null ) {
                    debug(s);
                    debug("Setting "+currentKey);
                    hashDate = new Hashtable();
                    this.mapEntry(hashDate);
                    knownEntries.put(currentKey, hashDate);
                }
                
                String now = currentKey;
                // miscellaneous info that we can collect at this stage:
                matchHosts(s, hashDate);
                matchHours(s, hashDate);
                countURL(s);
                // each entry is the line's day table and the line
                entries.addElement(new Object[] {hashDate, s});
            }
        } catch (IOException io) {
            // something unexpected happened, leave
            ExProperties result = new ExProperties();
            result.put("errorMessage","Cannot read access log: "+io.getMessage());
            return result;
        } finally {
            access_log.close();
        }
        // reset offset
        ExProperties result = new ExProperties();
        // The offset for the next update call is the length sampled before reading.
        result.put("offset", String.valueOf(newlength));
        // countDay scans only this many elements of entries.
        this.entryPosition = this.entries.size();
        return result;
    }
    
    private void countURL(String entry) {
        int i0 = entry.indexOf(' ', entry.indexOf('"')) + 1;
        int i1 = entry.indexOf(" HTTP");
        // a request without a version (HTTP/0.9) ends at its closing quote
        if (i1 == -1)
            i1 = entry.indexOf('"', i0);
        int i2 = entry.indexOf('?',i0);
        String url = entry.substring(i0, ((i2 != -1) ? i2 : i1));
        if ( counts.find(url) ) {
            counts.update(url);
        } else {
            counts.add(url);
        }
        debug("Counting "+url);
    }
    
    /**
     * Counts the line under the three characters before the first space, e.g. "host.edu" gives
     * "edu". A host shorter than three characters makes substring throw.
     */
    private void matchHosts(String entry, Hashtable dateEntry) {
        // pattern is : "host/....."
        // find where the host name finishes:
        int i = entry.indexOf(' ');
        // first look for a .edu, .com, .gov or .net extensions
        String host = entry.substring(i-3, i);
        if ( dateEntry.containsKey(host) ) {
            Integer occurence = (Integer)dateEntry.get(host);
            int newOccurence = occurence.intValue()+1;
            dateEntry.put(host, new Integer(newOccurence));
        }
    }
    
    private void matchHours(String entry, Hashtable dateEntry) {
        int i = entry.indexOf('[');
        // HH sits 13 to 15 characters past '[' in "[DD/Mon/YYYY-HH".
        String hours = entry.substring(i+13, i+15);
        if ( dateEntry.containsKey(hours) ) {
            Integer occurence = (Integer)dateEntry.get(hours);
            int newOccurence = occurence.intValue() + 1;
            dateEntry.put(hours, new Integer(newOccurence));
        }
    }

    /**
     * Case-insensitive substring test. An empty pattern always matches, and a pattern longer than
     * the target never does.
     */
    public boolean matchPattern(String target, String pattern, String where) {
        // checks the length of each.
        int ltarget = target.length();
        int lpattern = pattern.length();
	
        // simple tests
        if (lpattern > ltarget) {
            return false;
        } else {
            // go through the target for count.
            for (int i = 0; i <= ltarget - lpattern; i++) {
                if (target.regionMatches(true, i, pattern, 0, lpattern)) {
                    return true; 
                }
            }
        }
        return false;
    }
    
    /**
     * Sums the pattern's counts over the last nbDays days, ending today: 1 for "day", 7 for
     * "week", 30 for "month", 365 for anything else. Only days present in knownEntries contribute.
     */
    public synchronized ExProperties countEntries(String pattern, 
				     String positions, 
				     String countBy) 
        throws Exception {
        Date today = new Date();
	// Now checking if patterns depends on countBy
	// First of all the base name is
	int nbDays = 0;
	// Day, 1-based month and the year's last two digits make up the key, which must match the one built in
	// updateEntries.
	int baseYear = today.getYear();
	int baseMonth = today.getMonth()+1;
	int baseDay = today.getDate();
	int count;
	
	if (countBy.equals("day")) {
	    nbDays = 1;
	} else if (countBy.equals("week")) {
	    nbDays = 7;
	} else if (countBy.equals("month")) {
	    nbDays = 30;
	} else {
          nbDays = 365;
        }
	
	count = 0;
	while (nbDays > 0) {
	    // First of all create the String key:
	  String key = String.valueOf(baseDay)+String.valueOf(baseMonth)+String.valueOf(baseYear + 1900).substring(2);
	  // The log key keeps two day digits, so days 1 to 9 need a leading zero. The month stays
	  // unpadded, as in the months table.
	  if ( baseDay < 10 ) {
	    key = "0"+key;
	  }
	  Hashtable aHashtable = (Hashtable)knownEntries.get(key);
	  if ( aHashtable != null ) {
	      count += countDay(pattern, positions, aHashtable);
	  }
	  
	  // finally step back one day; baseMonth is 1-based, Date months are 0-based.
	  Date aNewDate = new Date(baseYear, baseMonth-1, baseDay-1);
	  baseYear = aNewDate.getYear();
	  baseMonth = aNewDate.getMonth()+1;
	  baseDay = aNewDate.getDate();

	  nbDays--;
	}

        ExProperties ep = new ExProperties();
        ep.put(pattern, String.valueOf(count));
        return ep;
    }
    
    /**
     * A pattern that is a seeded key ("edu", "14") returns that day's counter directly. Any other
     * pattern falls back to substring matching over that day's entries.
     */
    private int countDay(String pattern, String positions, Hashtable p) {
        int count = 0;
        // first check if the pattern exists in the hashtable.
        if ( p.containsKey(pattern) ) {
          return ((Integer)p.get(pattern)).intValue();
        }
        // otherwise substring matching is done.
        for (int i = 0; i < this.entryPosition; i++) {
            Object[] entry = (Object[])entries.elementAt(i);
            if (entry[0] == p && matchPattern((String)entry[1], pattern, positions)) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Takes the first ten nodes of counts in list order, as URL to count.
     */
    public synchronized ExProperties getHotPages() {
        CList list = counts.head;
        int i = 0;
        ExProperties result = new ExProperties();
        while (i < 10 && list != null) {
            result.put(list.key.toString(), String.valueOf(list.value));
            i++;
            list = list.next;
        } 
        return result;
    }
    
    public void returnResult(ServletOutputStream out, 
                             ExProperties results) {
        // serialize using the DBDataSimpleEncoder
        DBDataEncoder encoder = new DBDataSimpleEncoder(out);
        // A null result is sent as one empty string.
        if (results == null) {
            encoder.write("");
            return;
        }
        
        // serialize the hashtable
        Enumeration keys = results.keys();
        // One "key=value" per property, in Hashtable order, so the output is not sorted.
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            encoder.write(key+"="+results.getProperty(key));
        }
    }
    
    public String getServletInfo() {
        return "Access Statistics Analyzer";
    }
    
    private final static void debug(String s) {
      if (debugging) { System.out.println(s); }
    }
}
