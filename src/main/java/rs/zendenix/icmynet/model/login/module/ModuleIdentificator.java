package rs.zendenix.icmynet.model.login.module;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A module of the program (table framework.module), named by its tag, e.g. "netflow". Events and
 * other records say with it which module they belong to.
 */
@Entity
@Table(name = "module", schema = "framework")
public class ModuleIdentificator implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "tag")
    private String tag;

    @Column(name = "name")
    private String name;

    public ModuleIdentificator() {
    }

    public ModuleIdentificator(String tag, String name) {
        this.tag = tag;
        this.name = name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ModuleIdentificator && Objects.equals(tag, ((ModuleIdentificator) obj).tag);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(tag);
    }

    @Override
    public String toString() {
        return tag;
    }
}
