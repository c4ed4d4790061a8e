/*
 * Hosts MetaScenePicsLocalFragment for releasing meta scenes and draws the fragment's local
 * pictures on the map. The fragment calls markPicsToMap with its list and editMarker with one
 * picture. The editor shows the picture's stored coordinates and a top-down projection. A save
 * writes the parsed values into the picture, stores it through PanoramaEarthPictureDb and asks the
 * fragment to load its local pictures again. editingPicture is non-null exactly while the editor
 * is open, and the back handling depends on that.
 */
package com.lorrabex.scan.mvp2.ui.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;
import com.lorrabex.scan.R;
import com.lorrabex.scan.greendao.PanoramaEarthPictureDb;
import com.lorrabex.scan.greendao.entity.PanoramaEarthPicture;
import com.lorrabex.scan.mvp2.base.BaseActivity;
import com.lorrabex.scan.mvp2.base.IPresenter;
import com.lorrabex.scan.mvp2.ui.fragment.MetaScenePicsLocalFragment;
import com.lorrabex.scan.stub.MapStandInView;
import com.lorrabex.scan.widget.PanoramaEarthView;

import java.util.List;

import butterknife.BindView;
import butterknife.OnClick;

/**
 * Releasing meta scenes: the local pictures (MetaScenePicsLocalFragment) and their places on the map.
 * A picture's marker is edited over the picture's top-down projection: latitude, longitude, altitude.
 */
public class ReleaseMetaSceneActivity extends BaseActivity<IPresenter> {

    /**
     * The one permission request code this Activity forwards to the fragment.
     */
    private static final int PERMISSION_REQUEST_ACCESS_MEDIA_LOCATION = 1;
    private static final int COLOR_LANDSCAPE = 0xFF43A047;
    private static final int COLOR_SKYSCAPE = 0xFF1E88E5;
    private static final int COLOR_UPLOADED = 0xFF9E9E9E;
    /** Metres of ground per pixel of the projection. */
    private static final double PROJECTION_SCALE = 0.5;

    @BindView(R.id.map_view) MapStandInView mapView;
    @BindView(R.id.ll_edit_marker) LinearLayout llEditMarker;
    @BindView(R.id.pev_projection) PanoramaEarthView pevProjection;
    @BindView(R.id.et_latitude) EditText etLatitude;
    @BindView(R.id.et_longitude) EditText etLongitude;
    @BindView(R.id.et_altitude) EditText etAltitude;

    /**
     * The picture open in the editor; null when the editor is closed.
     */
    private PanoramaEarthPicture editingPicture;

    @Override
    public int gerResId() {
        return R.layout.activity_releasemetascene;
    }

    @Override
    public void initFragment() {
        // After the Activity is recreated the fragment already exists in fl_fragment, so a second
        // one is added only when none is found.
        if (fragment() == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_fragment, MetaScenePicsLocalFragment.newInstance())
                    .commitNow();
        }
    }

    @Override
    public IPresenter setPresenter() {
        // This screen has no presenter; the work is done by the fragment and the database helper.
        return null;
    }

    private MetaScenePicsLocalFragment fragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fl_fragment);
        return fragment instanceof MetaScenePicsLocalFragment ? (MetaScenePicsLocalFragment) fragment : null;
    }

    /** One marker per picture at its GPS position converted to map coordinates, labelled with its index. */
    public void markPicsToMap(List<PanoramaEarthPicture> list) {
        mapView.clearMarkers();
        for (PanoramaEarthPicture picture : list) {
            // Stored coordinates are GPS ones; each is converted to the map's coordinate system
            // before its marker is placed.
            LatLng point = new CoordinateConverter(this).from(CoordinateConverter.CoordType.GPS)
                    .coord(new LatLng(picture.getLatitude(), picture.getLongitude())).convert();
            // The colour is chosen by precedence: uploaded pictures are always grey, and otherwise
            // "Skyscape" pictures are blue while every other scene type, null included, is green.
            mapView.addMarker(point, String.valueOf(picture.index), picture.getUploaded() ? COLOR_UPLOADED
                    : "Skyscape".equals(picture.getSceneType()) ? COLOR_SKYSCAPE : COLOR_LANDSCAPE);
        }
    }

    public void editMarker(PanoramaEarthPicture picture) {
        editingPicture = picture;
        // The fields show the stored GPS values, not the converted map position.
        etLatitude.setText(String.valueOf(picture.getLatitude()));
        etLongitude.setText(String.valueOf(picture.getLongitude()));
        etAltitude.setText(String.valueOf(picture.getAltitude()));
        llEditMarker.setVisibility(View.VISIBLE);
        // Clears the projection first so the previous picture's projection does not stay under the
        // new one; a projection error is shown as a message.
        pevProjection.clear();
        pevProjection.projectPic(picture, PROJECTION_SCALE, new PanoramaEarthView.HandlingCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(String errorMsg) {
                showMsg(errorMsg);
            }
        });
    }

    @OnClick({R.id.btn_back, R.id.tv_edit_cancel, R.id.tv_edit_save})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.tv_edit_cancel:
                closeEditor();
                break;
            case R.id.tv_edit_save:
                // All three fields are parsed after trimming; an empty or non-numeric field aborts
                // with a message, and nothing is written.
                double latitude, longitude, altitude;
                try {
                    latitude = Double.parseDouble(etLatitude.getText().toString().trim());
                    longitude = Double.parseDouble(etLongitude.getText().toString().trim());
                    altitude = Double.parseDouble(etAltitude.getText().toString().trim());
                } catch (NumberFormatException e) {
                    showMsg("请填写数字");
                    return;
                }
                // Latitude must lie within ±90 and longitude within ±180, so 91 or -181 is
                // rejected; altitude has no bounds.
                if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
                    showMsg("纬度应在±90、经度应在±180之内");
                    return;
                }
                // The values are written into the picture object itself and then saved.
                editingPicture.setLatitude(latitude);
                editingPicture.setLongitude(longitude);
                editingPicture.setAltitude(altitude);
                new PanoramaEarthPictureDb().savePanoramaEarthPicture(editingPicture);
                closeEditor();
                // Reloads the fragment's local pictures once the editor is closed.
                fragment().getLocalPics();
                break;
        }
    }

    /**
     * Nulling editingPicture first makes the next back press leave the screen.
     */
    private void closeEditor() {
        editingPicture = null;
        llEditMarker.setVisibility(View.GONE);
        pevProjection.clear();
    }

    @Override
    public void onBackPressed() {
        // While editing, back closes the editor instead of leaving.
        if (editingPicture != null) {
            closeEditor();
        } else {
            super.onBackPressed();
        }
    }

    /** The fragment asks through this Activity; the answer goes back to it. */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this request code goes on to the fragment, and only when the fragment is present.
        if (requestCode == PERMISSION_REQUEST_ACCESS_MEDIA_LOCATION && fragment() != null) {
            fragment().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        // The projection view is torn down before the Activity's own teardown.
        pevProjection.onDestroy();
        super.onDestroy();
    }
}
