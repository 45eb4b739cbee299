/*
 * Gates a session behind a bootstrap check, then runs SQL through a remote report service and
 * turns each reply into a row cursor. open() must succeed before a query runs; query() calls
 * open() itself when needed, and close() makes both refuse further use. query() either passes the
 * SQL straight to runOne or, when a chunk hint parses from the SQL, gives runOne to a
 * ChunkedCursor that runs it for each chunk. runOne hands the response to cursorFor, which either
 * streams a server-side file or decodes inline bytes. Failures become SQLExceptions whose SQLState
 * comes from the bootstrap status or the fault kind, and a per-thread flag controls whether
 * bootstrap refusals are also echoed to standard error.
 */
package com.seldetra.fusion.bip;

import com.seldetra.FdbcConstants;
import com.seldetra.core.err.FdbcError;
import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.util.Base64s;
import com.seldetra.core.util.Strings;
import com.seldetra.core.xml.XmlScan;
import com.seldetra.fusion.FusionBackend;
import com.seldetra.fusion.RowCursor;
import com.seldetra.fusion.chunk.ChunkHint;
import com.seldetra.fusion.chunk.ChunkedCursor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A {@link FusionBackend} that runs queries through BI Publisher.
 *
 * <p><strong>Bootstrap</strong> runs once on first use, driven by
 * {@link BootstrapService}, and decides whether the connection can open. On any block
 * it throws a SQLState chosen from the bootstrap status, and in a headless environment
 * it also prints the explanation to standard error.
 *
 * <p><strong>Query</strong> sends the SQL to the BI catalog's query report and returns
 * a cursor over the rowset it delivers.
 */
public class BipBackend implements FusionBackend {

    private static final Logger LOG = FdbcLog.of(BipBackend.class);

    /**
     * The SQLStates used below are 28000 for credential failures and 42501 for missing privileges.
     * 08001 covers a bootstrap block for any other reason, 08006 covers a service that cannot be
     * reached, and 42000 covers any other query fault.
     */
    static final String SQLSTATE_AUTH = "28000";
    static final String SQLSTATE_PRIVILEGE = "42501";
    static final String SQLSTATE_NO_CONNECT = "08001";
    static final String SQLSTATE_CONN_FAILED = "08006";
    static final String SQLSTATE_SYNTAX = "42000";

    private final BiCatalogClient client;
    private final BootstrapService bootstrap;
    private final long chunkSize;
    private final int metadataRows;
    /**
     * The two flags are separate. closed never resets, while open only records a successful
     * bootstrap. After close(), open is false and closed is true, so isOpen() is false and both
     * open() and query() throw.
     */
    private boolean open;
    private boolean closed;

    public BipBackend(BiCatalogClient client) {
        // Delegates with a BootstrapService built over the same client plus two constant string
        // arguments, which are handled entirely by BootstrapService.
        this(client,
                new BootstrapService(client,
                "UEsDBBQACAgIABxwKFoAAAAAAAAAAAAAAAAOAAAAX2RhdGFtb2RlbC54ZG29V21v2zYQ/p5fwemLkyK1HLfrOsfOoMhMY8xvleSkRVEQskTbQilRpajEHvLjd6QsSwnsNsXaEUEgnu65F97x9Lj71zpm6I6KLOIJ6qHGWbPVQDQJeBglSyXI5eLl28ZfF0fd0Jf+iIeUIcAkWc9YSZl2TFPvmlz4AaPNgMcmX6dKmBql4Z7RbraMAtZZh/FzoFvlLNwp38Nq3r8C9aXZbrXOzA+joRusaOwbKKQLP2eyDyG6PBcBdeiiZ0y0YXQ5QBgbF0cIIZ3EVPCUChnRTMuUOC1EG5T4Me0ZURKwPKQk9QXsJWQBufgsh1cLn2XUML+HTHLGCGY0pon8Uazg9xmV0l8+F0jXBRAgGVlwQRifPxeLP9jDWR+T4WCMyRXGfWKN+8S2HGdgvcPEwd7MGZOriUOGk8vnGoXiqWBI4INWiclTUDmMWdKECl9SwnOZ5lLlEfvV2YHJw1ieyiiO/qHka07FhtA1DXIJjffsstHEnzNKVNzBKk++VMDDmOwrIzFPIgkHLmjKhSRlDuFev11zT/fpjnSprHpxKyjrs4b2S3z2XmVmILlJlesoThk1SohCQTQofNz+VpqyKPDVQfQvyZVrjwyUZNpQz5Aih9JkafkEqTv83vOXY+3WQPMoCUdwp6IblYmV2TyOIa7UlaJMq+ZfhfDbJ7tvedanPraHloOPzBc/fx2hF2hsjXBHu3S9q9uJ87dL3uExdgY2eT/DzkfSHyk1B98M3MFk3EFnzbYSTGfOdOIqqLeKMuQnPNnEPM9Qykx1fHPGgy+oaB6aIbmiCEp+F4U0RLqxABIiQWUukgwpi9XyUZCLjAsEbauRgmZweAguchM0lXI3vaiH5XbU7gY7pQk4O7yzZ82864lTc9DHru0Mph4gFe5luVD1+GSzV3BwKaMw/Et3MF7hr91qv94eMxdfsiqawXjgDawhsh1slSFt8/slJW+ib67JLZTfvR5M0XjiDWz8bW1YzWcY/eFVN6o7DLpnCR+QbdswNRgQzDQqIp8hX1DdKBlnus+K0cIXT067ZrRu8xT5WcaDSNtU9/5Ue2F8CTcejLMlF5FcxdoNYCQNlOZ8sy/9gKcbES1XsjAS+zDiuERzivKMhqfqfQRg6OwwyqSI5rmyhe7BAQzr754pXadwGzJ0DxFJmiDINI4yzTgWgse7hPdhf3mhni67PAt0bJ+gduvsz5cqeviM77kG/0ukP3+Zem57H6cYuR9d+MZf2TPHhXEzcGE8XaFid6611iEn29Gm1yNAoSL8++eoFCO0WDeWY19bTvv4FTC51sn50SV+Nxhr1epp93Wp0J0eyiUjIGgCt5BEcnLni2Dli/axeqGZK23OgXe8eU1CqnbHM29IHOu2aVuuR7yJej7uwNXTX8KTk5PznaPJFI/r6QDtqZyfV0EBacJ6FKPba0BMvGsYPwj+fyvwhouH2PZQo9F4eHDfD+1JHz88wA5hxwF+pfanu7cgG9XfjrDrAiFDV85khPoza9j4obCr0Mf9WiKdWnkhxMrGuVZRyp8/12mG+lDumIq5pSo1drNjMt2CxiHBuSwoheIGpO8aKE8iiAzYRiF/zCW6CZRsCGNmL/8piVRhvNjQO7icHtzZJfD0rQKjazUHy23F4ysyV4q2fsp+MPQ09TTNgl8fHTXvEmDiQMqnzA80oe8ZZ4+4V5SoTJk/p6xmqCKO5s7ZQfdVHf5zADVTB0Oo7bfl0nxVVW97ZHOwIMGxuXsdhZpKVkdYyS7GXbO2Kzw8hXTh45Eyf7PDwzPUMasnUoj2U19GF5B4+4+36Rp4MAfm+ur1G3g2DxrYdVwBbVXA3+u4rvkkku5S8DwdRvA7YMfcy9iLNte/gy+O/gVQSwcISybVyXYFAAA/DwAAUEsDBBQACAgIABxwKFoAAAAAAAAAAAAAAAAKAAAAc2FtcGxlLnhtbO2dW3PaSBbH3/0p2Kc8zCL36Zu6VYxnJCEcsjH2As7tRYVtYlOLoQqwJzuffltgCG3aRjgjsvIcFxWj5kj+9+3wSx/1Ue23b7fDyn1/Mh2MR5VfK2/AI28q/dHl+Gowus4K7mZfq+rNb0cHtX9Uq8f9UX/Sm/WvKhf/rZxOepfDfiVqVs7uLoaD6U1/UqnWe7Nef3Q9GPX/Wbky72/HV/1hkMZ309n4No0mg6vr/jQNr24Ho7Q7Hg+naXZGepKZTdNPn9520uOklbSbcfrv86T9Oa2fpN+ubivVqlHQPv3YSbrmTfdtMv/06JJ+mH752CLNeHz9ZfTu/qIT/fHl07uvnz9+m35i0fCCRdMvH/Rt7XB1SnYVc4mzpN05baXN+hEjix8qBZif2uH3jw5qSaORxN3mhyTtdMN2N62H3eSIEkqqRFSp6hISzF+eucAv83e1Q+c565dKWvVFIfeBVs2LwZYLrc44qEXnnWYr6Zh2ap+en2UqjeTNwoNafsGWzPDs7H0zDlvdtHV+EiXtw6ys2203o/NuksbG6Pi0/dkqBeuIWkfMOuLWkbCOpHXkW0fKOtL2Xyf2oa0GbDlg6wFbENiKwJYEtiawRYGtitqq6KM2slVRWxW1VVFbFbVVUVsVtVVRWxWbq3ofdrrp+VnW4ZvjQwVEB0J7grLl+Niwty5RT6PPR73J6G74dezd9kdX4z97v98Mrm+ms0m/PxvMvMvxrXWR+Rm2jPenx83WUSjq9TimplvqUWxaJSGCMS0JAxJGkaC2lMU5B7W4neSXsWb8cGbTzPUnW8G4hWUr2MYHtdPonZmd6QfjLbLSxWw5MhrdH6xczsMxWzmalcHHMJvr5vJhetY+7ZqLHLVqh45Sc6128yQ07jE5CZvvN72YMBd/bPH9pLO3p63EFGVjIfu02TpOw3q9nTmQRenSstWsO0ocjoHZ45s9cgL2+Gb2+Gb2+Gb2+Gb2+Gb2+Gb2+Ob2rOO2Km6r4o98k62K26q4rYrbqritituqhK3qof3AVUhdhcxVyF2FwlUoXYW+q1C5CrVTvLtKzjqBs1LgrBU4qwXOeoGzYuCsGTirBs66PXLd8/kOR8axDGuHj0sf21GnHd2wY047tmHHnXZ8w0447cSGnXTayQ0732nnb9gpp53asNNOO73ZzsTd0GTT8oku2ewTcHcKbPYKuLsFNvsF3B0Dmz0D7q6BrG8OFyz6FJFyxYjwaV4iBVIyIn1aMBIpEulyfFAaAA8APEbFDkTa7t3cDb3OzWRw35vOeve939+uw2Ccm0ljGSZxFMVmNsZhpNaZVHEltzJpHiHbqPR7S0BAzUyh/m5UCnmpVBRDpQtPhlSKVIpUilSKVFpyKgUmcq+TAlSJKBWVPikYqRSpdDk+QAQUAhCe9PkOVHo/uJyNJ4Oed3E3G/YnL10nfWDSRPCXMel2GVuJdNUKpu7MzBJVEJH6hRGp8WIciRSJFIkUiRSJtMREKkATKv18RGq+t6AKvDxE+pxgJFIk0uX4ABkAC5j2iNp/5D6SoClnPjMwqrUU60RKiW4UHrlfbwUScOWZooKIFEgxSDp3Yz5BJEUkRSRFJEUkLTOSUqm4zBm6X3x3lWiR9DnBiKSIpMvxASLgJKDM0+SnIKlqaCKjyEAp0fU5kqoFkhIl4j0h6bwVmAooeEzueDNpfiSlBSHp3I1h3B6RFJEUkRSRtMxImt2DpZna4W5SRsqDpM8JRiRFJF2Oj2yJNNvc43FKd0DSzt20N/L+NenP/vyBmL0WhIc8VEQRto6jWkXhVhx9XkKOO0gfau8HRJrZIQpCUVncHaSaA5IokiiSKJIokmiJSVRQTSnJH6+nVbINIP+PSPQ5wUiiSKLL8QEZiBkc8wTRP7KvKX+AHuIolOZLXGvWWA/QE9LYjp+Ov7t1+XNVTxEQZeaBLGr5syDonDsqwIg8QidCJ0InQmepoZMxwhVCJ0Ln3xo6dcCpeXmaqv1AZ3ZXqAy5/6K7Ql8OnaaekC3zFrfQCaog6MwclUboROhE6EToROgsM3RSyRX4eWLuoAXJ7hcrDXRuEYzQidC5nk3Tz8YHJbvslf+LcorKCCLtx3UVqkj60TqDynoj2WtOURkwM0u4LgpJi8opmnkxjUSKRIpEikSKRFpiIhVEKeHvkr0JaEmIdItgJFIk0uX4AJ6NDxAeY7ssg1737ma9W++iN7176aYklvj1RsPXAH5ssGqdRhtMRltp9HkJObI2rdeekB33yOfObq8LWhudey/M2oQkiiSKJIokWmoSpZoSxjEgjyT6NyTRVaBaBsKwmPZ87u8xIK/jaM8BeRlw88oC8kXlrgde3F2ghPkInQidCJ0InQidJYZOrkALTnZ5pFK5lj+fFIzQidC5HB9Z5no/AO4xsgt0/vjyZ7YJXlFJoFGPid9orG+CN9OEFL38uaq9WNwbWlQgviASXXgvhiSKJIokiiSKJFpiEp2HsnjO/UgYiEcSfW0kughFs0DoQBCPiV0yhL6WQPy89px6BHZcFM0diC9qk1LmvQRuUkISRRJFEkUSLTWJUql8slOuelkeEn1OMJIokuhqfNCAq4AKj0nYZZPSqDe68v5j/vmBNPWJ8uN6ohqKKFhfEqWR1tv3Jz2nIE+G+kXdeSCKTAsKrLgM9T7BDPUIogiiCKIIouUGUU2pzpmhHu8IRRB9bSC6TF1E5xnqpdzbHaGCmf8AUq0VWV8H9RO/2BRN1C/22fFQ0MPjM0fFCCajR+hE6EToROgsM3RSKcB85+WNwz/kcikLdD4nGKEToXM9OZEKuPAI/wkpmkQ9BjBt54e+ahC1vgSqqKB7TdGkAiY9ArygeHxBD+pceDHco4REikSKRIpEWmYiFaAJk/mXQfHZ8Uikr4dIV09N51k8XvD1mPRenx2fhInQhApFBLEe1gli+z6lv+zZ8TzbNk9ZkdvmC8oaOndjPi6SIpIikiKSIpKWGkmppgA5s4ZiZB6R9LUh6SpXExge87Te0xM7f1quJkECkUEnKwo6RXGReQBMEIrQidCJ0InQWQbozH51EuPW/wdQSwcI7uIPIvUIAACOvgAAUEsDBBQACAgIABxwKFoAAAAAAAAAAAAAAAAOAAAAfm1ldGFkYXRhLm1ldGGdkl1rwjAUhu/9FVlgV2N27mqMtCL9GGW0bm1FRKRk62EL5osmiv33a637uBgWvHtOeJPncE7I9CA42kNtmJIunozvMAL5riomP1y8KKLbB4yMpbKiXElwcQMGo6k3IgIsrail3gghAtLWDEzHp6rpua220Hjkau0Hs2K2fmP6MWBGc9qkVMBm4xGnC3yH95Tv4DeeF9Fynj3n5VOYhlnsl6+LMFuVQXK82Id7p/NHeq6BIMz9LH4p4nk6JL/YoWulobZNQvWQY3K5hNrPodev7yN/Z6wSLXSjVPXWtBi0a7tJVAX8dP7viMeHSpzprsfj0onz8xm+AFBLBwh5PFpt+AAAAFACAABQSwMEFAAICAgAHHAoWgAAAAAAAAAAAAAAAA0AAAB+c2VjdXJpdHkuc2Vj5ZNBT8JAEIXv/IrJmshFu3rT0EKUAiEG1AIxnsjSDrJxttvsbhH+vW0RVMCLN+P1vcnbN192/NZKESzRWKlTCKB+6V3UAdNYJzJ9KYXJuHt+VW81a77FODfSrZs1APAzTTJeg9GEqVAYsNv+Te4W2rBK60364b4WSpuRWA8/xmHjQVRYrAotc+eaEjQPaJS0ZamtUXqCSL9BJtwiYLydW6cVH427T9q8Wh4KJ2CgE6RKu4/uRtNeZ9iJ+u3p46QTPU/DgbdKVNGlXMTKZdFiLsgig2z3nA2YNiIm9GbSy/IZSbtA481zorZOXbHGWeP0ZHXdAMZ3nfnR0j7fMPqZV6JkKq0zwh1gO7QO6H0d+b8Qi0CbK9zj913dR7d1/wQ1gyLZ4jrmFx+gvF/8BVKff970O1BLBwiE4DCzMwEAAAoEAABQSwECFAAUAAgICAAccChaSybVyXYFAAA/DwAADgAAAAAAAAAAAAAAAAAAAAAAX2RhdGFtb2RlbC54ZG1QSwECFAAUAAgICAAccCha7uIPIvUIAACOvgAACgAAAAAAAAAAAAAAAACyBQAAc2FtcGxlLnhtbFBLAQIUABQACAgIABxwKFp5PFpt+AAAAFACAAAOAAAAAAAAAAAAAAAAAN8OAAB+bWV0YWRhdGEubWV0YVBLAQIUABQACAgIABxwKFqE4DCzMwEAAAoEAAANAAAAAAAAAAAAAAAAABMQAAB+c2VjdXJpdHkuc2VjUEsFBgAAAAAEAAQA6wAAAIERAAAAAA==",
                "UEsDBBQACAgIALlzKFoAAAAAAAAAAAAAAAALAAAAX3JlcG9ydC54ZG+NVF1P4kAUfedXTPrikxT1ZYOgUcCNWUC2yLr7ZMbp1U6YmTuZDwF//d620LgbSUpS0p45536c29vB9VYr9g7OSzRsyE7Our0TBkZgLs1bCcTwevrt5PqqM3Bg0QVGAuOHSRGC7adp9dRFx4WCrkCd4taWoE1qYn/r84a8oV93c0H0t/S81ztLf8+mS1GA5smhhmFy3u0lLOeBzzAHNUyCi5Cw6OFW2gV3XEMg6gG3DvMowM0JHyav0pzSxY2QXI1QazREOYh+PdSsT9Aj9+s7hZsSFNEH1GPKPEITHKoK5FTfAtzKg6P4XHnYg0vNXcjg1YEv/j0puf8dXHUYY4OmKxYdRU9HVcZ0+Xj3hG7tq5uH7Mfy+ftkPsnuR88/V5Psz/N41t3mOkn3QcALJ20gs/YIeWDBhR0zVXu+wM2+A0++chVh79bXfDRKGmjFtGCm0qzvzRw2T9LkuGkj4zFgFk0bauXfGEXUYEIbQdlsVr2YZWGt+uV+Z0Th0GD0n8uqJ/W1xjqJToZdQzboNFfHigKTP8RgY7jxK6cakTR+Cu9wTFY3Hx0vZ9uILnrH6PWMIb/dTbbhxtpWncg3Kh0mmks1Rvo3GfjgpChz+lYRPH8HWtw7pJfcxhclfUHfijbO59LzFwUzvobankUpF0eyNrterystIY24NCRhPuxUOZUDZYqiMq1P+1/QoD7IGq4uKb22oTn0MofLQ/gA2ioewNPzIK2/bVedv1BLBwi4MW5ZKgIAABAFAABQSwMEFAAICAgAuXMoWgAAAAAAAAAAAAAAAAcAAAB4ZG8uY2ZnvZPfSsMwFMav7VMcct9mczdO2oKruxCsyJgPENvTLpgm5fRU27c3dW43Im4MhEDOgXzfL1/+xIWzla7hHanTziZiHs2imYChMbZLxI65vZXyq4scqcJgVLhGuqGVe6UUaQAAcUuuRWKNXXqoR7CqwUQM5VvYYdEThtqFjStRpEw9xvKwMD2Wkz6IK2fZ+0wTVKrRZkzEPVaqNwyZ18P8+kZAx6Px9tZRo4yAD9T1jo99Gk8MHluEVvEuEY/6lXClqPAGXh9usO6Nooi5EtLvYKL9wsx1QZBvz0b6E8sfss0piJfnLFzfPV2Uyuvniy0OfE62VQYLVy0vAi+W64HRllieQs4VkXb8HxfoUQb5MtSf4eT+uQbB1c8Rf3+TNPgEUEsHCNXaYdMgAQAAagMAAFBLAwQUAAgICAC5cyhaAAAAAAAAAAAAAAAADgAAAH5tZXRhZGF0YS5tZXRhtZJNS8NAEIbv/RXrgiexsZ5ENikxm0iVptWkeCglrGbQpclu2N2U7r83H3701ECht2eYl3nm8JLpvizQDpTmUrh4Mr7BCMSHzLn4dPEqja7vMNKGiZwVUoCLLWiMpt6IlGBYzgzzRggREEZx0C3/TLbnZtqC9cjFOqB+6q/feXVPua4KZmNWwmbjEacN/IZ3rKjhP04bAXqpQdku2W97iXNgOWakYRK8zpbpbBEP2U52hEmSPS0esuXzYxb78/DsIhpG5xVVSlagjJ2zasgxOV3CzNfQ9cvbKKi1kWUDSRq9SbXVDbbFuOqKMd7n8sgHPXbdJM5fZ78BUEsHCCndvfL5AAAA9wIAAFBLAwQUAAgICAC5cyhaAAAAAAAAAAAAAAAADQAAAH5zZWN1cml0eS5zZWPdk0tPwzAQhO/9FSsjkQvEcAM1aQWNinpBPFpxdpMNsbDjyI+S/HvilrSQlAsnxHVmNTv6VhtNaylgg9pwVUIMwWV4EQCWqcp4+eqF1XJ+fhVMJ6PIYOo0t81kBABRpQRPG9BKYMkkxuR2ceNsoTTZanerRdLXEm4qwZr7z3HYefDUWmQb6nNzJTLUD6glN75UZ3iPCaHeoWK2iAmdOWOVpM/L+YvSb4YmzDJ4dKibsM5Uu9HXNXzT7sqZMEig2oeamCjNUoHhmoeVWwtuCtRh7oSYqdK2Zc/Gpyf19RgI3TejR6tFdEfiZyqZ5CU3VjM7gDO0Boy+jvx3VG2gcRJ7lL6rfUCd+4fYaGRZB+WY3x7Tfxz+AlxED1/4AVBLBwiV6n2EHAEAALwDAABQSwECFAAUAAgICAC5cyhauDFuWSoCAAAQBQAACwAAAAAAAAAAAAAAAAAAAAAAX3JlcG9ydC54ZG9QSwECFAAUAAgICAC5cyha1dph0yABAABqAwAABwAAAAAAAAAAAAAAAABjAgAAeGRvLmNmZ1BLAQIUABQACAgIALlzKFop3b3y+QAAAPcCAAAOAAAAAAAAAAAAAAAAALgDAAB+bWV0YWRhdGEubWV0YVBLAQIUABQACAgIALlzKFqV6n2EHAEAALwDAAANAAAAAAAAAAAAAAAAAO0EAAB+c2VjdXJpdHkuc2VjUEsFBgAAAAAEAAQA5QAAAEQGAAAAAA=="));
    }

    /**
     * Package-private, so code in this package can supply its own BootstrapService instead of the
     * one the public constructor builds.
     */
    BipBackend(BiCatalogClient client, BootstrapService bootstrap) {
        this.client = client;
        this.bootstrap = bootstrap;
        // Read once here, so a later change to the property does not affect this session.
        this.chunkSize = longProperty(FdbcConstants.PROP_CHUNK_BYTES, FdbcConstants.DEFAULT_CHUNK_BYTES);
        // The value is parsed as a long and then narrowed to int. When the property is unset,
        // empty, non-positive or unreadable, the window constant is used instead.
        this.metadataRows = (int) longProperty(FdbcConstants.PROP_METADATA_ROWS, FdbcConstants.METADATA_WINDOW_ROWS);
    }

    // --- bootstrap ---------------------------------------------------------

    /**
     * Asks the bootstrap service whether the connection can open, and marks the
     * session open when it can. Later calls on an open session return at once.
     */
    @Override
    public void open() throws SQLException {
        // This check comes first, so a closed session cannot be revived by calling open() again.
        if (closed) {
            throw FdbcError.CONNECTION_CLOSED.sql();
        }
        // Repeat calls on an open session return without consulting the bootstrap service again.
        if (open) {
            return;
        }
        // When the result is not usable, open stays false, so a later call asks the bootstrap
        // service again rather than reusing the refusal.
        BootstrapResult result = bootstrap.ensureUsable();
        if (!result.isUsable()) {
            throw report(result);
        }
        LOG.log(Level.FINE, "session ready: {0}", result.status());
        open = true;
    }

    // --- queries -----------------------------------------------------------

    @Override
    public RowCursor query(String sql) throws SQLException {
        if (closed) {
            throw FdbcError.CONNECTION_CLOSED.sql();
        }
        if (!open) {                       // defensive: normally open() ran first
            open();
        }
        // Empty SQL is rejected only after open has succeeded, so a bootstrap refusal takes
        // precedence over this error.
        if (Strings.isEmpty(sql)) {
            throw FdbcError.NO_QUERY.sql();
        }
        // A null hint means no chunk directive was found. Otherwise the query is run through
        // runOne by the ChunkedCursor rather than directly here.
        ChunkHint hint = ChunkHint.parse(sql);
        if (hint != null) {
            return new ChunkedCursor(hint, this::runOne);
        }
        return runOne(sql);
    }

    /**
     * Runs one SQL statement through the catalog's query report and parses its rowset.
     * Package-private so {@link ChunkedCursor} can re-run it once per chunk.
     */
    RowCursor runOne(String sql) throws SQLException {
        BiResponse response;
        try {
            // Every call targets the same fixed catalog report path and asks for xml output. Only
            // the SQL changes between calls, including the per-chunk calls from ChunkedCursor.
            response = client.runQuery("/Custom/FenveNex/Data Query.xdo", sql, "xml");
        } catch (IOException e) {
            // Transport errors become SQLState 08006, with the exception's text placed in the
            // message. SOAP faults do not reach this branch; they arrive as an unsuccessful
            // response and are handled below.
            throw new SQLNonTransientConnectionException(
                    FdbcError.BIP_UNREACHABLE.with(String.valueOf(e)).message(), SQLSTATE_CONN_FAILED, e);
        }
        if (!response.isSuccess()) {
            throw failed("run the query", response.fault());
        }
        return cursorFor(response);
    }

    /** Whether this session has been bootstrapped and is still usable. */
    @Override
    public boolean isOpen() {
        // Returns false both before a successful open() and after close().
        return open && !closed;
    }

    /** Releases the session. Idempotent; further use fails. */
    @Override
    public void close() {
        // No remote call is made and only the flags change, so calling this twice leaves the same
        // state.
        closed = true;
        open = false;
    }

    // --- response handling -------------------------------------------------

    /**
     * Returns a cursor over a report result. When the response carries a
     * {@code reportFileID}, the data is streamed from the server in fixed chunks;
     * otherwise the inline {@code reportBytes} are base64-decoded and read.
     */
    private RowCursor cursorFor(BiResponse response) throws SQLException {
        // A valid file id takes priority, so any inline reportBytes in the same body are ignored
        // when both are present.
        String reportFileId = XmlScan.text(response.body(), "reportFileID");
        if (Strings.isValid(reportFileId)) {
            LOG.log(Level.FINE, "streaming report {0} in {1} byte chunks", new Object[]{reportFileId, chunkSize});
            // The stream reads the result from the server in chunkSize-byte pieces. The same
            // metadata row window applies here as on the inline path.
            return new RowsetCursor(new ReportDataStream(client, reportFileId, chunkSize), metadataRows);
        }
        String encoded = XmlScan.text(response.body(), "reportBytes");
        // A missing or empty reportBytes element becomes a zero-length array, which gives an empty
        // cursor rather than an error.
        byte[] rowsetBytes = Strings.isEmpty(encoded)
                ? new byte[0]
                : Base64s.decodeMimeBytes(encoded);
        // The decoder signals unreadable input by returning null, and that case is reported as
        // OUTPUT_NOT_BASE64.
        if (rowsetBytes == null) {
            throw FdbcError.OUTPUT_NOT_BASE64.sql();
        }
        if (rowsetBytes.length == 0) {
            LOG.fine("report returned neither a file id nor any inline data; empty result");
        }
        return new RowsetCursor(new ByteArrayInputStream(rowsetBytes), metadataRows);
    }

    /** Suppresses the headless stderr notification for the current thread. */
    private static final ThreadLocal<Boolean> QUIET = new ThreadLocal<>();

    /** Sets the quiet flag for the current thread and returns its previous value. */
    public static boolean quietly(boolean quiet) {
        // An unset flag reads as false, so the first call on a fresh thread returns false. Passing
        // the returned value back to this method restores the earlier setting.
        boolean previous = Boolean.TRUE.equals(QUIET.get());
        QUIET.set(quiet);
        return previous;
    }

    /**
     * Converts a non-usable bootstrap into the SQLException the user sees, and in a
     * headless environment also writes the same message to standard error.
     */
    private SQLException report(BootstrapResult result) {
        // Falls back to a fixed message when the result carries none, so the log, stderr and
        // exception always have text.
        String message = Strings.orElse(result.message(),
                "Fusion DB Connect could not prepare this connection.");

        LOG.log(Level.WARNING, "connect refused: {0} at [{1}]", new Object[]{result.status(), result.failedOperation()});
        LOG.warning(message);

        // The message is printed only when the headless property is true and this thread has not
        // set the quiet flag. It is logged at WARNING either way.
        if (isHeadless() && !Boolean.TRUE.equals(QUIET.get())) {
            System.err.println(message);
        }

        // For example, BLOCKED_BY_CREDENTIALS yields SQLInvalidAuthorizationSpecException with
        // 28000, and BLOCKED_BY_PRIVILEGE yields 42501. Any other status yields
        // SQLNonTransientConnectionException with 08001.
        switch (result.status()) {
            case BLOCKED_BY_CREDENTIALS:
                return new SQLInvalidAuthorizationSpecException(message, SQLSTATE_AUTH);
            case BLOCKED_BY_PRIVILEGE:
                return new SQLException(message, SQLSTATE_PRIVILEGE);
            default:
                return new SQLNonTransientConnectionException(message, SQLSTATE_NO_CONNECT);
        }
    }

    /** Maps a SOAP-fault on a business op to the user-facing SQLException. */
    private SQLException failed(String action, BiFault fault) {
        // The action text, "run the query" from runOne, is given to the fault to build the
        // user-facing message.
        String message = fault.userMessage(action);
        switch (fault.kind()) {
            case AUTHENTICATION:
                return new SQLInvalidAuthorizationSpecException(message, SQLSTATE_AUTH);
            case PRIVILEGE:
                return new SQLException(message, SQLSTATE_PRIVILEGE);
            // Both kinds fall through to REPORT_GONE, which is built from the raw fault string
            // rather than the user message.
            case NOT_FOUND:
            case RUN_DENIED_OR_MISSING:
                return FdbcError.REPORT_GONE.said(fault.faultString()).sql();
            // Any kind not listed above is treated as a query error with SQLState 42000.
            default:
                return new SQLException(message, SQLSTATE_SYNTAX);
        }
    }

    /** True when the {@code java.awt.headless} property is set. */
    private static boolean isHeadless() {
        // The default "false" applies when the property is unset. parseBoolean ignores case, so
        // "TRUE" also counts as headless.
        return Boolean.parseBoolean(System.getProperty("java.awt.headless", "false"));
    }

    /** Reads a positive long from a system property, falling back to the default. */
    private static long longProperty(String name, long fallback) {
        try {
            String value = System.getProperty(name);
            // An unset or empty property returns the fallback without any parsing.
            if (Strings.isEmpty(value)) {
                return fallback;
            }
            // For example, " 4096 " trims to 4096 and is used, while "0" or "-5" parse but fall
            // back. "4k" throws and is handled below.
            long parsed = Long.parseLong(value.trim());
            return parsed > 0 ? parsed : fallback;
        } catch (NumberFormatException e) {
            // Logged at FINE only, so a bad value silently yields the default at normal log
            // levels.
            LOG.log(Level.FINE, "ignoring unreadable {0}", name);
            return fallback;
        }
    }
}
