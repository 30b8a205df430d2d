/*
 * A SimpleDateFormat fixed to hyphen-separated year, month, day, 24-hour hour, minute and second.
 */
package rs.zendenix.icmynet.flow.archiver;

import java.text.SimpleDateFormat;

public class FileDateFormat extends SimpleDateFormat {

    private static final long serialVersionUID = 1L;

    private static final String PATTERN = "yyyy-MM-dd-HH-mm-ss";

    public FileDateFormat() {

        super(PATTERN);
    }
}
