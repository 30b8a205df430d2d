package rs.zendenix.icmynet.flow.usermapping.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class FilterRegexGeneratorTest {

    @Test
    void tokenMayEndTheMessage() {
        String regex = FilterRegexGenerator.generate("<USERNAME> logged in to <DOMAIN> from <USER-IP>",
                UserMappingToken.values(), false);
        Matcher m = Pattern.compile(regex).matcher("vpn: alice logged in to CORP from 10.0.0.5");
        assertTrue(m.find());
        assertEquals("alice", m.group("username"));
        assertEquals("10.0.0.5", m.group("ip"));
    }
}
