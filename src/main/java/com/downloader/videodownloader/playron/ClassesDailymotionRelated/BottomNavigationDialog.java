/*
 * Bottom sheet that lists the quality options of one video and reports the tapped row back to the
 * hosting activity. The list handed to newInstance or the constructor feeds an inline RecyclerView
 * adapter, which is built once the view exists; each row shows a format id with a "p" suffix. The
 * host must implement itemClickListener, which onAttach checks. A tap passes only the row index,
 * so the host maps it back to its own reference to the same list.
 */
package com.downloader.videodownloader.playron.ClassesDailymotionRelated;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.downloader.downloader.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;

public class BottomNavigationDialog extends BottomSheetDialogFragment
{

    public static final String BottomNavigationDialog_TAG = "ActionBottomDialog";
    private itemClickListener clickListener;
    /**
     * Held by reference, not copied, so rows show whatever the caller's list contains when the
     * adapter binds.
     */
    private final ArrayList<QualityExtractorModelClass> qualityExtractorModelClasses;
    private View view;

    public static BottomNavigationDialog newInstance(ArrayList<QualityExtractorModelClass> qualityExtractorModelClasses)
    {
        return new BottomNavigationDialog(qualityExtractorModelClasses);
    }


    public BottomNavigationDialog(ArrayList<QualityExtractorModelClass> qualityExtractorModelClasses)
    {
        this.qualityExtractorModelClasses = qualityExtractorModelClasses;

    }

    // Android re-creates a showing sheet with this one (after a rotation, say): the qualities are not kept
    public BottomNavigationDialog()
    {
        this(new ArrayList<>());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.bottom_sheet_dialog_dailymotion_video_formats, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Stored before the list setup, which looks up the recycler view through this field.
        this.view = view;
        setRecyclerViewDailymotionVideoQualityOptions();
    }

    private void setRecyclerViewDailymotionVideoQualityOptions()
    {
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // The adapter reads straight from qualityExtractorModelClasses, so an empty list gives an
        // empty sheet.
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>()
        {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
            {
                return new ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.dailymotion_quality_items, parent, false));
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position)
            {
                ViewHolder viewHolder = (ViewHolder) holder;
                // A format id of "720" is shown as "720p"; a null id would read "nullp".
                viewHolder.qualityItemTextView.setText(qualityExtractorModelClasses.get(position).getVideoQualityId() + "p");
                // The position is captured at bind time, and the host resolves it against its list
                // to find the chosen format.
                viewHolder.qualityItemTextView.setOnClickListener(view -> clickListener.onItemClick(position));
            }

            @Override
            public int getItemCount()
            {
                return qualityExtractorModelClasses.size();
            }
        });
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView qualityItemTextView;

        public ViewHolder(@NonNull View itemView)
        {
            super(itemView);
            qualityItemTextView = itemView.findViewById(R.id.quality_value);
        }
    }

    public interface itemClickListener
    {
        void onItemClick(int position);
    }

    @Override
    public void onAttach(Context mcontext)
    {
        super.onAttach(mcontext);
        // Checking here means the cast below and every later click callback can assume the host
        // implements the interface.
        if (!(mcontext instanceof itemClickListener))
        {
            throw new RuntimeException(mcontext.toString() + " please implement the itemClickListener");
        }
        clickListener = (itemClickListener) mcontext;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so the detached fragment keeps no reference to the activity.
        clickListener = null;
    }
}
