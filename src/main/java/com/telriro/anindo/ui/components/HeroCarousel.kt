/*
 * A horizontal pager of up to five banner cards made from the head of a list of Anime. Each page
 * fills the pager's 190 dp height and crops the poster to fit. A dark gradient sits under the
 * title and status so the white text stays readable on any image, and a tap hands that page's
 * Anime back to the caller.
 */
package com.telriro.anindo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.telriro.anindo.core.model.Anime

/** The first few titles as wide swipeable banners; a tap opens the title. */
@Composable
fun HeroCarousel(items: List<Anime>, onAnimeClick: (Anime) -> Unit) {
    // Only the first five items become pages. An empty list gives a pager with no pages, but the
    // fixed 190 dp height still reserves the space.
    val heroes = items.take(5)
    // The pager state is remembered, so the current page survives recomposition. Its count lambda
    // reports the size of heroes.
    val pagerState = rememberPagerState { heroes.size }
    HorizontalPager(
        state = pagerState,
        contentPadding = PaddingValues(horizontal = 12.dp),
        pageSpacing = 8.dp,
        modifier = Modifier.fillMaxWidth().height(190.dp),
    ) { page ->
        val anime = heroes[page]
        // Clipping before clickable rounds both the image and the touch ripple to the 16 dp
        // corners.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(16.dp))
                .clickable { onAnimeClick(anime) }
        ) {
            AsyncImage(
                model = anime.normalizedPosterUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
            // The column is aligned to the bottom and drawn after the image, so it overlays the
            // poster. Its gradient runs from transparent at its top edge to 85% black at its
            // bottom edge, across only the height of the text plus padding.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomStart)
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f))))
                    .padding(12.dp)
            ) {
                // A single line with an ellipsis keeps a long title from pushing the status line
                // out of the banner.
                Text(
                    anime.cleanTitle,
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(anime.cleanStatus, color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}
