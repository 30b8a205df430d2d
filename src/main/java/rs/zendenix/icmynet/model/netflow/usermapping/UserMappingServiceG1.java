package rs.zendenix.icmynet.model.netflow.usermapping;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import rs.zendenix.icmynet.model.netflow.CommonEntity;

/**
 * The service port traffic of one end user in the first grain (netflow.user_mapping_service_g1 and
 * its weekly partitions), as UserMappingWriter inserts it.
 */
@Entity
@Table(name = "user_mapping_service_g1", schema = "netflow")
public class UserMappingServiceG1 extends CommonEntity {

    @Column(name = "user_id")
    private Long userId;

    @Column(name = "port")
    private Integer port;

    @Column(name = "byte_upload")
    private Long byteUpload;

    @Column(name = "byte_download")
    private Long byteDownload;

    @Column(name = "pack_upload")
    private Long packUpload;

    @Column(name = "pack_download")
    private Long packDownload;

    @Column(name = "flow_upload")
    private Long flowUpload;

    @Column(name = "flow_download")
    private Long flowDownload;
}
