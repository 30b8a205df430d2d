package rs.zendenix.icmynet.model.netflow.structure;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One criterion of a traffic pattern: its type and its value in the text form the pattern
 * aggregator's criteria parse.
 */
@Entity
@Table(name = "pattern_criteria", schema = "netflow")
public class PatternCriteria {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Enumerated(EnumType.STRING)
    @Column(name = "criteria_type", nullable = false)
    private PatternCriteriaType criteriaType;

    @Column(name = "criteria", nullable = false)
    private String criteria;

    public PatternCriteriaType getCriteriaType() {
        return criteriaType;
    }

    public String getCriteria() {
        return criteria;
    }
}
