package rs.zendenix.icmynet.model.netflow.usermapping;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import rs.zendenix.icmynet.model.filter.Criterion;

/**
 * A user-defined filter for syslog logon and logoff messages. Its match string is the message text
 * with wildcards ("*") and the tokens &lt;USERNAME&gt;, &lt;DOMAIN&gt; and &lt;USER-IP&gt; where the
 * values stand; its criterion tells which senders' messages it takes (evaluated on the sender's
 * address); its type tells what the messages mean. Only active filters are used.
 */
@Entity
@Table(name = "user_mapping_filter", schema = "netflow")
public class UserMappingFilter {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "match_string", nullable = false)
    private String matchString;

    @Enumerated(EnumType.STRING)
    @Column(name = "filter_type", nullable = false)
    private UserFilterType filterType;

    @ManyToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "criterion_id", nullable = false)
    private Criterion criterion;

    @Column(name = "active", nullable = false)
    private boolean active;

    protected UserMappingFilter() {
    }

    public UserMappingFilter(String matchString, UserFilterType filterType, Criterion criterion, boolean active) {
        this.matchString = matchString;
        this.filterType = filterType;
        this.criterion = criterion;
        this.active = active;
    }

    public String getMatchString() {
        return matchString;
    }

    public UserFilterType getFilterType() {
        return filterType;
    }

    public Criterion getCriterion() {
        return criterion;
    }
}
