package rs.zendenix.icmynet.model.login;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A user of the program as far as the alarms need one: an e-mail address. Alarms name the users to
 * notify, and each started or ended event is mailed to them.
 */
@Entity
@Table(name = "app_user", schema = "framework")
public class User {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "email", nullable = false)
    private String email;

    public String getEmail() {
        return email;
    }
}
