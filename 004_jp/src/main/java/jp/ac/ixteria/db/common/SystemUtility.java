/*
 * Reports the system load average per available processor, looking up the processor count once and
 * caching it.
 */
package jp.ac.ixteria.db.common;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

public class SystemUtility{

    private static int ncpu=0;
    
    public static double getLoadAverageRatio(){
        OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
        if(ncpu<=0) ncpu=bean.getAvailableProcessors();
        // For example, load 6.0 on 4 processors gives 1.5; when the platform reports a negative
        // load average, the ratio is negative too.
        return bean.getSystemLoadAverage()/ncpu;
    }
    
}
