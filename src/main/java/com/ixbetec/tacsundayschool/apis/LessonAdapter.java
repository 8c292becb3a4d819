/*
 * Binds a list of LessonItem rows to cards inflated from lesson_card_view, filling in each
 * lesson's number, title and date. A tap on a card starts DetailsActivity, passing the lesson's id
 * under "index" and the adapter's version string under "version". The same adapter class therefore
 * works for any version given to its constructor.
 */
package com.ixbetec.tacsundayschool.apis;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixbetec.tacsundayschool.DetailsActivity;
import com.ixbetec.tacsundayschool.R;

import java.util.List;

/**
 * Lesson list of one language version; a row opens that lesson in DetailsActivity.
 */
public class LessonAdapter extends RecyclerView.Adapter<LessonAdapter.LessonViewHolder> {
    private List<LessonItem> lessons;
    private String version;

    public LessonAdapter(List<LessonItem> lessons, String version) {
        this.lessons = lessons;
        this.version = version;
    }

    @Override
    public int getItemCount() {
        // The list is kept as passed, not copied, so the count here is whatever the caller's list
        // holds at this moment.
        return lessons.size();
    }

    @Override
    public LessonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself; the parent
        // is still passed so the layout's own layout params are applied.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.lesson_card_view, parent, false);
        return new LessonViewHolder(v);
    }

    @Override
    public void onBindViewHolder(LessonViewHolder holder, int position) {
        // The lesson is final so the click listener below captures this row's lesson. A recycled
        // holder gets a new listener on each bind, so a tap always opens the lesson currently
        // shown.
        final LessonItem lesson = lessons.get(position);
        holder.lessonNoView.setText(lesson.lessonNo);
        holder.titleView.setText(lesson.title);
        holder.dateView.setText(lesson.date);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), DetailsActivity.class);
                intent.putExtra("index", lesson.id);
                intent.putExtra("version", version);
                view.getContext().startActivity(intent);
            }
        });
    }

    class LessonViewHolder extends RecyclerView.ViewHolder {
        TextView lessonNoView, titleView, dateView;

        private LessonViewHolder(View view) {
            super(view);
            lessonNoView = (TextView) view.findViewById(R.id.LessonNoView);
            titleView = (TextView) view.findViewById(R.id.LessonTitleView);
            dateView = (TextView) view.findViewById(R.id.LessonDateView);
        }
    }
}
